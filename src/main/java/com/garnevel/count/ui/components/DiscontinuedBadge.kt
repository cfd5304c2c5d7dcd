package com.garnevel.count.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.theme.warnInk
import com.garnevel.count.R

/** Warning chip text for the discontinued badge. */
private val discontinuedBadge: @Composable () -> Unit = {
    Text(
        stringResource(R.string.count_discontinued_badge),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
        color = warnInk,
        maxLines = 1,
    )
}
