/*
 * Holds three reusable composable lambdas that each show one localized string. Two take a RowScope
 * receiver for Row-scoped slots, and the price field label takes none.
 */
package com.garnevel.core.litehost

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object `ComposableSingletons$LitePriceGateKt` {
    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.litehost_price_needed_close))
    }
    internal val freeText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.litehost_price_needed_free))
    }
    internal val priceFieldLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.litehost_price_needed_field))
    }
}
