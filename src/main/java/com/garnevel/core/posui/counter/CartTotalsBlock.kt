/*
 * Renders the totals area of a cart from BigDecimal amounts. CartTotalsBlock decides which rows to
 * draw from the adjustments flag and the signs of tax and included tax. CartSummaryRow draws each
 * row as a label and a MoneyText amount pushed to opposite edges. The caller's adjustments slot is
 * always invoked, and the closing spacer's height depends on whether the divider section was
 * drawn.
 */
package com.garnevel.core.posui.counter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.R
import java.math.BigDecimal

// One label/amount line of the totals block, both sides in the muted body style.
// The automation id is applied only when one is given.
@Composable
fun CartSummaryRow(label: String, amount: BigDecimal, automationId: String? = null) {
    // Horizontal padding is zero, so the row spans the full width of its parent column. The 2dp
    // vertical padding keeps consecutive rows slightly apart.
    val base = Modifier
        .fillMaxWidth()
        .padding(horizontal = 0.dp, vertical = 2.dp)
    val rowModifier = if (automationId != null) {
        base.automationId(automationId)
    } else {
        base
    }
    // SpaceBetween pins the label to the start edge and the amount to the end edge, whatever the
    // label's length.
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        MoneyText(
            amount = amount,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The totals block under a cart list: a divider and the subtotal row (only when
 * there are adjustments, tax or included tax to show), then the [adjustments]
 * content, then the tax row and the included-tax row when their amounts are
 * positive.
 */
@Composable
fun ColumnScope.CartTotalsBlock(
    subtotal: BigDecimal,
    tax: BigDecimal,
    taxLabel: String,
    hasAdjustments: Boolean,
    subtotalLabel: String = stringResource(R.string.cart_subtotal),
    // Tax already contained in the prices; shown on its own row when positive.
    includedTax: BigDecimal = BigDecimal.ZERO,
    // Drawn between the subtotal row and the tax row.
    adjustments: @Composable ColumnScope.() -> Unit = CartTotalsBlockSingletons.totalsBlockEmpty,
) {
    // The divider and subtotal row are shown only when something follows the subtotal.
    val hasTax = tax.signum() > 0
    // signum() ignores scale, so an amount of 0.00 counts as zero. A negative included tax is
    // hidden, just as a negative tax is.
    val hasIncluded = includedTax.signum() > 0
    // Example: with no adjustments, tax 0 and includedTax 1.50, showRules is true, so the divider
    // and subtotal appear above the included-tax row.
    val showRules = hasAdjustments || hasTax || hasIncluded
    if (showRules) {
        Spacer(Modifier.height(8.dp))
        HorizontalDivider()
        Spacer(Modifier.height(8.dp))
        CartSummaryRow(subtotalLabel, subtotal, "cartSubtotalRow")
    }
    // Invoked even when showRules is false. Content passed with hasAdjustments false is therefore
    // drawn with no divider or subtotal above it.
    adjustments()
    if (hasTax) {
        CartSummaryRow(taxLabel, tax, "cartTaxRow")
    }
    if (hasIncluded) {
        // The tax label is substituted into the cart_tax_included string resource, so this row's
        // text follows that resource's format.
        CartSummaryRow(
            label = stringResource(R.string.cart_tax_included, taxLabel),
            amount = includedTax,
            automationId = "cartIncludedTaxRow",
        )
    }
    // The closing gap is 12dp after a divider section and 8dp otherwise.
    Spacer(Modifier.height(if (showRules) 12.dp else 8.dp))
}
