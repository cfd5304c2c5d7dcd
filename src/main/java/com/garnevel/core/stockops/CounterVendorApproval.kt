package com.garnevel.core.stockops

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Static content lambdas used by the counter vendor approval UI.

internal val newSupplierNameLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.counter_accept_new_supplier_name))
}

internal val shopKeepsLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.counter_accept_shop_keeps))
}

/**
 * A literal symbol rather than a string resource, so it is the same in every locale.
 */
internal val percentSuffix: @Composable () -> Unit = {
    Text("%")
}

/**
 * The RowScope receiver matches the Material3 button content slot, so these lambdas can be passed
 * straight in as button content.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.counter_approval_retry))
}

internal val declineButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.counter_accept_decline))
}

internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.counter_accept_confirm))
}
