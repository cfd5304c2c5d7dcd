package com.garnevel.retail.lite.apporders.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.garnevel.core.model.Product
import com.garnevel.retail.lite.apporders.LiteAppOrderSettings
import java.util.UUID

/** One picker row plus the hairline rule that separates it from the next. */
private class ItemPickerRow(
    private val items: List<Product>,
    private val settings: LiteAppOrderSettings,
    private val ticked: Set<UUID>,
    private val onToggle: (UUID) -> Unit,
) {
    @Composable fun LazyItemScope.Content(index: Int) {
        val p = items[index]
        // A null reason means the product is not restricted.
        val reason = settings.restricted[p.productId]
        // A restricted product never shows as ticked, even when its id is in ticked.
        val isTicked = p.productId in ticked && reason == null
        // The toggle still fires for restricted rows.
        ProductRow(p, isTicked, reason) { onToggle(p.productId) }
        HorizontalDivider(color = hairline)
    }
}
