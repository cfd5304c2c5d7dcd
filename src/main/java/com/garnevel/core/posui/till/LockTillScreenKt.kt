package com.garnevel.core.posui.till

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.garnevel.core.posui.R

/**
 * Unlike cancelLabel, this uses titleMedium. The RowScope receiver means it can only be invoked
 * inside a row content slot.
 */
private val lockAndChangeCashierLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.till_lock_and_change_cashier),
        style = MaterialTheme.typography.titleMedium,
    )
}

private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_cancel))
}
