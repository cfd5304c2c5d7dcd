package com.garnevel.qsr.lite.ui.refund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.qsr.lite.R

/**
 * Fixed composable slots used by the refund screen.
 */
object ComposableSingletonsRefundScreen {
    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and the string resource gives screen
     * readers a label for it.
     */
    internal val `lambda$-92620062`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.receipts_back))
    }

    internal val `lambda$147057098`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.receipts_reason_optional))
    }

    /**
     * This label is the Unicode minus sign, not an ASCII hyphen. The RowScope receiver matches the
     * content slot of Material 3 buttons.
     */
    internal val `lambda$-1826140746`: @Composable RowScope.() -> Unit = {
        Text(text = "−")
    }

    internal val `lambda$-305124065`: @Composable RowScope.() -> Unit = {
        Text(text = "+")
    }

    internal val `lambda$1648155557`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.receipts_done))
    }
}
