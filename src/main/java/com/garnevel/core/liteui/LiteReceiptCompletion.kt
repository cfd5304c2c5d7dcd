/*
 * Shows a finished sale in the lite UI. There are three composables: a summary card, an action row
 * and a per-line view. The summary card lists the lines, the after-tax total and the payment
 * methods. The action row either runs a caller-supplied suspend print callback or shares a
 * plain-text receipt through the system chooser. The per-line view separates priced add-ons from
 * zero-priced ones. The composables share no state and read only their arguments and composition
 * locals such as the palette and currency symbol.
 */
package com.garnevel.core.liteui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.MoneyText
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.model.AddOnItem
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.Receipt
import com.garnevel.core.posui.automationId
import com.garnevel.core.posui.receipts.paymentMethodText
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun LiteReceiptSummary(receipt: Receipt) {
    LiteCard(modifier = Modifier.padding(top = 12.dp)) {
        // Each line shows its full subtotal here, with no add-on breakdown, unlike
        // LiteReceiptItem.
        receipt.items.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // stripTrailingZeros().toPlainString() turns a quantity of 2.000 into "2" and 1.50
                // into "1.5", and avoids scientific notation such as "1E+1".
                Text(
                    item.quantity.stripTrailingZeros().toPlainString() + " x " + item.description.orEmpty(),
                    modifier = Modifier.weight(1f)
                )
                MoneyText(item.subTotal)
            }
        }
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(stringResource(R.string.lui_total))
            MoneyText(receipt.totalAfterTax, style = LiteType.mono)
        }
        // Revoked payments are dropped; if every payment is revoked the line is empty.
        Text(
            receipt.payments.filterNot { it.isRevoked }.map {
                // A blank code falls back to the channel's enum name, so a payment with code "" is
                // labelled by its paymentChannel.
                paymentMethodText(it.code.ifBlank { it.paymentChannel.name }, it.name)
            }.joinToString(" / "),
            color = LocalLitePalette.current.muted
        )
    }
}

@Composable
fun LiteReceiptActions(
    receipt: Receipt,
    onPrint: (suspend () -> Unit)?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy disables the print button while the callback runs, so taps cannot start overlapping
    // prints.
    var busy by remember { mutableStateOf(false) }
    // failed keeps the error text above the row until the next print attempt clears it.
    var failed by remember { mutableStateOf(false) }
    val currencySymbol = LocalCurrencySymbol.current
    // Labels are resolved during composition because stringResource cannot be called inside the
    // onClick lambdas.
    val total = stringResource(R.string.lui_total)
    val sendLabel = stringResource(R.string.lui_send)
    if (failed) {
        Text(
            stringResource(R.string.lui_print_failed),
            color = MaterialTheme.colorScheme.error
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        if (onPrint != null) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        busy = true
                        // Reset so a retry hides the error left by an earlier failure.
                        failed = false
                        try {
                            onPrint()
                        } catch (e: CancellationException) {
                            // Cancellation, for example when the composition leaves and the scope
                            // is cancelled, is rethrown instead of being reported as a failed
                            // print.
                            throw e
                        } catch (e: Exception) {
                            failed = true
                        } finally {
                            // Runs on success, failure and cancellation, so the button always
                            // becomes enabled again.
                            busy = false
                        }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .automationId("btnSalePrint"),
                enabled = !busy
            ) { Text(stringResource(R.string.lui_print)) }
        }
        // Sending is never disabled, not even while a print is in progress.
        OutlinedButton(
            onClick = {
                // Plain-text receipt shared through the system chooser.
                val body = buildString {
                    // The body is the receipt number, then one line per item, then the total line
                    // with no trailing newline.
                    append(receipt.no).append('\n')
                    receipt.items.forEach { line ->
                        append(line.quantity.stripTrailingZeros().toPlainString())
                        append(" x ").append(line.description.orEmpty())
                        // Each item line looks like "2 x Tea  " followed by the currency symbol
                        // and the formatted subtotal, with two spaces before the symbol.
                        append("  ").append(currencySymbol).append(NumberFormats.money(line.subTotal))
                        append('\n')
                    }
                    append(total).append(' ').append(currencySymbol).append(NumberFormats.money(receipt.totalAfterTax))
                }
                val send = Intent(Intent.ACTION_SEND).apply {
                    // The chooser intent gets FLAG_ACTIVITY_NEW_TASK so that startActivity also
                    // works when LocalContext is not an Activity.
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, body)
                }
                context.startActivity(
                    Intent.createChooser(send, sendLabel)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            },
            modifier = Modifier
                .weight(1f)
                .height(56.dp)
                .automationId("btnSaleSend"),
            enabled = true
        ) { Text(sendLabel) }
    }
}

@Composable
fun LiteReceiptItem(
    line: LineItem,
    provider: String? = null
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                line.quantity.stripTrailingZeros().toPlainString() + " x " + line.description.orEmpty(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            // Sums the add-on subtotals; with no add-ons the sum is zero and the full subtotal is
            // shown.
            val addOnsTotal = line.addOnItems.fold(BigDecimal.ZERO) { total, addOn ->
                total.add(addOn.subTotal)
            }
            // The line's own price leaves out add-ons, so a subtotal of 5.50 with add-ons of 1.00
            // and 0.50 shows 4.00, and the add-ons are listed below it.
            MoneyText(
                line.subTotal.subtract(addOnsTotal),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Variance codes and the descriptions of zero-priced add-ons are merged, blanks are
        // removed and the rest is joined with " · ". For example, codes ["Large"] plus a free "No
        // ice" give "Large · No ice".
        val variance = (line.varianceCodes +
            line.addOnItems
                .filter { addOn -> addOn.unitPrice.signum() == 0 }
                .mapNotNull(AddOnItem::description))
            .filter(String::isNotBlank)
            .joinToString(" · ")
        // An empty string, from no codes and no free add-ons, adds no text row.
        if (variance.isNotEmpty()) {
            Text(
                variance,
                color = LocalLitePalette.current.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The provider row appears only for a non-blank value.
        if (!provider.isNullOrBlank()) {
            Text(
                provider,
                color = LocalLitePalette.current.muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // This filter is the complement of the zero-price filter above, so each add-on appears
        // either in the variance text or here, never both. Negative prices count as priced.
        line.addOnItems
            .filter { addOn -> addOn.unitPrice.signum() != 0 }
            .forEach { addOn ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        addOn.description.orEmpty(),
                        modifier = Modifier.weight(1f),
                        color = LocalLitePalette.current.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                    MoneyText(addOn.subTotal, style = MaterialTheme.typography.bodySmall)
                }
            }
    }
}
