package com.garnevel.core.litemenu

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.litehost.LitePriceGate
import com.garnevel.core.litehost.SoldOutLongPress
import com.garnevel.core.model.Product

/**
 * One grid cell per dish, each wrapped in a sold-out long-press. A price is asked for
 * unless the dish is flagged as free on purpose or the price rule does not need one.
 */
internal fun LazyGridScope.MenuGridItemContent(
    items: List<Product>,
    priceRule: LitePriceGate,
    state: State<MenuViewModel.UiState>,
    connection: LiteMenuConnection?,
    onEdit: (Product) -> Unit,
) {
    items(items) { p ->
        val flags = state.value.online[p.productId]
        // A dish with no online flags yet counts as not free on purpose, so the price rule alone
        // decides whether a price is asked for.
        SoldOutLongPress(
            p.productId.toString(),
            p.name,
            p.selling,
            LocalCurrencySymbol.current,
            flags?.freeOnPurpose != true && priceRule.needsPrice(p),
            stringResource(lmText(R.string.lm_badge_sold_out, R.string.lmi_badge_sold_out)),
            false,
        ) {
            // flags can still be null here until the online flags have loaded.
            DishTile(p, connection, flags, onEdit)
        }
    }
}
