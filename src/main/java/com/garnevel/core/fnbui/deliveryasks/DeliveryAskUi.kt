package com.garnevel.core.fnbui.deliveryasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.garnevel.core.fnbui.R

// Shared slot content: the close X and the end-button labels.
private val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, stringResource(R.string.da_close), tint = Ask.Muted)
}

/**
 * Typed as a RowScope lambda to fit a Button's content slot; the label resolves during
 * composition, following the current locale.
 */
private val okButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.da_ok), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
}

/**
 * One size smaller than the OK label, 16sp against 17sp.
 */
private val noButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.da_no), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
}
