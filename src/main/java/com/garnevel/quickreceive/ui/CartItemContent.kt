/*
 * Renders one cart row in a lazy list. It takes the line at index and gives CartLineCard three
 * callbacks that each pass that line's lineId.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.UUID

@Composable
@Suppress("LongParameterList")
internal fun LazyItemScope.CartItemContent(
    items: List<QuickReceiveLineUi>,
    onIncrement: (UUID) -> Unit,
    onDecrement: (UUID) -> Unit,
    onRemove: (UUID) -> Unit,
    index: Int,
) {
    // index must lie within items, or this lookup throws.
    val ui = items[index]
    CartLineCard(
        ui,
        { onIncrement(ui.lineId) },
        { onDecrement(ui.lineId) },
        { onRemove(ui.lineId) },
    )
}
