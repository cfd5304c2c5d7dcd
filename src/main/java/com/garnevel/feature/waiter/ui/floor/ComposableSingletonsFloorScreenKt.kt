/*
 * Holds composable content lambdas that depend only on string resources and an icon. They are
 * created once as object properties, so the floor screen passes the same instances to titles and
 * buttons instead of building new lambdas each time it recomposes.
 */
package com.garnevel.feature.waiter.ui.floor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.feature.waiter.R

/** Shared, state-free content lambdas used by the floor screen. */
internal object ComposableSingletonsFloorScreenKt {
    val takeawayOrdersTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.waiter_takeaway_orders))
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons, which lay their children
     * out in a row.
     */
    val newTakeawayLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_takeaway_new))
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.waiter_cancel))
    }

    /**
     * The zero-height Spacer adds no space, so the gap between icon and text comes from the two
     * leading spaces added to the label.
     */
    val syncTablesContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = null)
        Spacer(Modifier.height(0.dp))
        Text("  " + stringResource(R.string.waiter_sync_tables))
    }
}
