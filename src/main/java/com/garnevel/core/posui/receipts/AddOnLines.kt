/*
 * Shows a receipt line's add-ons as rows of label and amount, and provides helpers for the label
 * text and for the parent line's own subtotal. AddOnLines walks the add-ons in list order, builds
 * each label with addOnLabel and shows each add-on's subtotal. subTotalExcludingAddOns subtracts
 * those same subtotals from the parent line's subtotal, which separates the line's own amount from
 * its add-ons.
 */
package com.garnevel.core.posui.receipts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.LineItem
import com.garnevel.core.posui.automationId

import java.math.BigDecimal

/**
 * Renders one row per add-on, showing just the add-on description and its monetary amount.
 * Renders nothing when there are no add-ons.
 */
@Composable
fun AddOnLines(addOns: List<AddOnItem>, modifier: Modifier = Modifier, automationPrefix: String? = null) {
    if (addOns.isEmpty()) return
    val weak = MaterialTheme.colorScheme.onSurfaceVariant
    Column(modifier = modifier) {
        addOns.forEachIndexed { index, addOn ->
            val rowModifier = Modifier.fillMaxWidth().let {
                // Ids are attached only when a prefix is given and use list position, e.g. prefix
                // "line-3" gives "line-3-0", "line-3-1".
                if (automationPrefix != null) it.automationId("$automationPrefix-$index") else it
            }
            Row(
                modifier = rowModifier,
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The weight gives the label the width left after the amount, and it is cut to one
                // line so a long name does not push the amount off the row.
                Text(
                    text = addOnLabel(addOn),
                    style = MaterialTheme.typography.bodySmall,
                    color = weak,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                MoneyText(
                    amount = addOn.subTotal,
                    modifier = Modifier.padding(start = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = weak,
                )
            }
        }
    }
}

/** `+ Cheese` for a single add-on, `+ Cheese x2` when the quantity is anything other than one. */
fun addOnLabel(addOn: AddOnItem): String {
    // A null description gives an empty name, so the label is just the plus sign and any quantity.
    val name = addOn.description ?: ""
    // Stripping zeros makes 2.00 print as "x2". compareTo then treats 1.0 as one, whereas equals
    // would also compare scale.
    val quantity = addOn.quantity.stripTrailingZeros()
    return if (quantity.compareTo(BigDecimal.ONE) == 0) "+ $name" else "+ $name x${quantity.toPlainString()}"
}

/** The parent line's subtotal with the subtotals of its attached add-ons removed. */
fun LineItem.subTotalExcludingAddOns(): BigDecimal {
    // Folding from zero means a line with no add-ons returns its subtotal unchanged; e.g. 10.00
    // with add-ons of 1.50 and 0.50 gives 8.00.
    val addOnTotal = addOnItems.fold(BigDecimal.ZERO) { sum, addOn -> sum.add(addOn.subTotal) }
    return subTotal.subtract(addOnTotal)
}
