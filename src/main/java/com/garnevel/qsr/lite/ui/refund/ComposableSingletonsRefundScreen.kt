/*
 * Holds the refund screen's fixed composable lambdas (back icon, optional-reason label, and minus,
 * plus and done texts), each built once as an object property and reused. The last three take a
 * RowScope receiver, so they fit where a RowScope content lambda is expected.
 */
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
     * The localized content description lets screen readers announce this icon.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.receipts_back))
    }

    internal val reasonLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.receipts_reason_optional))
    }

    /**
     * Uses the typographic minus sign, not a hyphen, to pair visually with the plus.
     */
    internal val minusText: @Composable RowScope.() -> Unit = {
        Text(text = "−")
    }

    internal val plusText: @Composable RowScope.() -> Unit = {
        Text(text = "+")
    }

    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.receipts_done))
    }
}
