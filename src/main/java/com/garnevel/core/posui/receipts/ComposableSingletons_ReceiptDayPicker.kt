/*
 * Holds the button and title composables for a day or range picker dialog. The apply and cancel
 * labels are RowScope extensions so they fit button content slots, and the title is indented 24dp
 * at start and 16dp at top.
 */
package com.garnevel.core.posui.receipts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.garnevel.core.posui.R

/**
 * As an object, each lambda is built once and the same instance is reused on every read.
 */
object ComposableSingletons_ReceiptDayPicker {

    // Apply button text (TextButton)
    internal val applyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receipts_range_apply))
    }

    // Title of the day/range picker dialog
    internal val titleLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.receipts_range_pick_title),
            modifier = Modifier.padding(start = 24.dp, top = 16.dp),
        )
    }

    // Cancel button text (TextButton)
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.receipts_range_cancel))
    }
}
