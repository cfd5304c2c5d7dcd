/*
 * Draws one product of the picker list by index: it looks up the product, checks for a
 * restriction, and passes a tick state to ProductRow, which lays out the name, the price or
 * restriction label, and a checkbox. A restricted product always shows unticked, even if its id is
 * in the ticked set. Tapping the row or the box calls the same toggle with the product id.
 */
package com.garnevel.retail.lite.apporders.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnevel.core.model.Product
import com.garnevel.retail.lite.apporders.LiteAppOrderSettings
import com.garnevel.retail.lite.apporders.LiteRestriction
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
        val reason = settings.restricted[p.productId]
        // A restriction overrides the tick, so a restricted id found in ticked still shows
        // unchecked.
        val isTicked = p.productId in ticked && reason == null
        ProductRow(p, isTicked, reason) { onToggle(p.productId) }
        HorizontalDivider(color = Hairline)
    }
}

/**
 * A product in the picker: its name and price, the restriction that keeps it out of app orders
 * (if any) and a tick box. The whole row toggles.
 */
@Composable
private fun ProductRow(product: Product, ticked: Boolean, reason: LiteRestriction?, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text column take the width left over after the checkbox.
        Column(Modifier.weight(1f)) {
            Text(product.name, style = MaterialTheme.typography.bodyLarge)
            // When there is a restriction, its label replaces the price.
            Text(
                reason?.let { restrictionLabel(it) } ?: money(product.selling),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Checkbox(checked = ticked, onCheckedChange = { onToggle() })
    }
}
