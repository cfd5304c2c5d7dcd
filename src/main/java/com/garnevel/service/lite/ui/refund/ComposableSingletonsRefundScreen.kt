/*
 * Holds the refund screen's composable content lambdas as values in a single object, so every
 * composition reads the same lambda instances instead of building new ones. The RowScope lambdas
 * fill button rows. The back icon, reason label and done text read string resources. The minus and
 * plus signs are literal text.
 */
package com.garnevel.service.lite.ui.refund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.garnevel.service.lite.R

/** Cached composable lambdas used by the refund screen. */
internal object ComposableSingletonsRefundScreen {
    /**
     * Back arrow whose content description comes from a string resource, so screen readers
     * announce it.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.receipts_back))
    }

    val reasonLabel: @Composable () -> Unit = { Text(stringResource(R.string.receipts_reason_optional)) }

    val minusText: @Composable RowScope.() -> Unit = { Text("-") }

    val plusText: @Composable RowScope.() -> Unit = { Text("+") }

    val doneText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.receipts_done)) }
}
