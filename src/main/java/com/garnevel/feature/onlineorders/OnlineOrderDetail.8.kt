/*
 * Renders the items section and the totals card of an online order's detail view with Jetpack
 * Compose. OrderLines draws one row per order line, showing quantity, name, optional notes and the
 * after-tax subtotal. TotalCard reads every amount from OnlineOrderTotals for the same order and
 * lists the optional amounts only when they are positive. It ends with the total and an optional
 * payment line.
 */
package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.model.OrderLine
import com.garnevel.core.model.OrderRequest
import java.math.BigDecimal

@Composable
fun OrderLines(lines: List<OrderLine>) {
    // Returns before SectionLabel, so an order without lines shows no heading either.
    if (lines.isEmpty()) return
    val colors = MaterialTheme.colorScheme
    SectionLabel(stringResource(R.string.onl_items))
    Column {
        lines.forEachIndexed { index, line ->
            if (index > 0) {
                HorizontalDivider(color = colors.outlineVariant)
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // stripTrailingZeros turns 2.000 into "2" and 1.50 into "1.5". toPlainString then
                // keeps 10 from printing as 1E+1. The 44dp minimum width keeps names aligned when
                // quantities differ in length.
                Text(
                    text = stringResource(R.string.onl_qty, line.quantity.stripTrailingZeros().toPlainString()),
                    modifier = Modifier.widthIn(min = 44.dp),
                    color = colors.primary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                // weight(1f) gives the name column all width left over, which pushes the amount to
                // the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = line.name,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 21.sp,
                    )
                    // Notes that are null, empty or only whitespace add no text.
                    line.notes?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = it,
                            color = colors.onSurfaceVariant,
                            fontSize = 14.sp,
                            lineHeight = 19.sp,
                        )
                    }
                }
                // maxLines = 1 keeps the amount on one line while the weighted column wraps
                // instead.
                Text(
                    text = moneyText(line.subTotalAfterTax),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun TotalCard(order: OrderRequest) {
    val colors = MaterialTheme.colorScheme
    // Charge and discount are read here, the rest inside the Surface. All come from the same
    // order, so the split does not change the values.
    val charge = OnlineOrderTotals.charge(order)
    val discount = OnlineOrderTotals.discount(order)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = colors.surfaceContainer,
    ) {
        val subtotal = OnlineOrderTotals.subtotalAfterTax(order)
        val tip = OnlineOrderTotals.tip(order)
        val deliveryFee = OnlineOrderTotals.deliveryFee(order)
        val tax = OnlineOrderTotals.tax(order)
        val total = OnlineOrderTotals.total(order)
        val payment = OnlineOrderTotals.payment(order)
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            TotalRow(stringResource(R.string.onl_subtotal), money(subtotal))
            // BigDecimal comparison uses compareTo, so 0.00 counts as zero and hides the row, as
            // does any negative value. The same holds for charge, tip and delivery fee below.
            if (discount > BigDecimal.ZERO) {
                // The minus sign is added here, so the discount amount is expected to be positive.
                TotalRow(
                    label = stringResource(R.string.onl_discount),
                    value = "-${money(discount)}",
                    valueColor = colors.error,
                )
            }
            if (charge > BigDecimal.ZERO) {
                TotalRow(stringResource(R.string.onl_service_charge), money(charge))
            }
            if (tip > BigDecimal.ZERO) {
                TotalRow(stringResource(R.string.onl_tip), money(tip))
            }
            if (deliveryFee > BigDecimal.ZERO) {
                TotalRow(stringResource(R.string.onl_delivery_fee), money(deliveryFee))
            }
            // Tax and total rows always appear, even when zero.
            TotalRow(stringResource(R.string.onl_tax), money(tax))
            HorizontalDivider(color = colors.outlineVariant, modifier = Modifier.padding(vertical = 2.dp))
            TotalRow(stringResource(R.string.onl_total), money(total), emphasize = true)
            // The payment line is hidden for "NONE" in any letter case, such as "none".
            if (!payment.equals("NONE", ignoreCase = true)) {
                Text(
                    text = stringResource(R.string.onl_payment, payment),
                    color = colors.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
