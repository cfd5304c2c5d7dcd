/*
 * Renders the cash-on-pickup parts of an online order: the pay-at-pickup label, a change
 * calculator and the accept-button word. Each part gets the country from the ambient currency
 * symbol through cashPickupCountry. It passes that country and the order to FullCashPickup, which
 * supplies the amount due, the suggested tenders, the change and the accept word. The only state
 * here is the amount the customer gave, held in the calculator. The change line is worked out
 * again from that amount on each recomposition.
 */
package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.fnbui.R
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.posui.automationId

import java.math.BigDecimal

/**
 * Reads LocalCurrencySymbol, so it can only be called during composition. It returns null when
 * FullCashPickup.countryOf finds no country for the symbol, and callers pass that null on as it
 * is.
 */
@Composable
fun cashPickupCountry(): String? = FullCashPickup.countryOf(LocalCurrencySymbol.current)

/**
 * Uses the same country lookup and cashDue call as CashPickupCollect, so this label and the
 * calculator show the same due amount for an order.
 */
@Composable
fun payAtPickupText(order: OrderRequest): String =
    stringResource(
        R.string.lao_pay_at_pickup,
        moneyText(FullCashPickup.cashDue(order, cashPickupCountry())),
    )

/** The change calculator: customer-gave chips over the suggested tenders; the "change"
 *  line is derived on screen only (never stored). */
@Composable
fun CashPickupCollect(order: OrderRequest, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    val country = cashPickupCountry()
    val due = FullCashPickup.cashDue(order, country)
    val tenders = FullCashPickup.nextNotes(due, country)
    // Keying remember on orderRequestId drops the chosen amount when a different order is shown in
    // this spot. Without the key, the last customer's pick would carry over.
    val keyId = order.orderRequestId
    // A null value means nothing has been picked yet, which keeps the change row hidden.
    val gave = remember(keyId) { mutableStateOf<BigDecimal?>(null) }
    // The due amount is always at index 0, and the chip loop relies on that to give it the exact
    // label. The suggested tenders follow in the order nextNotes returns them.
    val options = listOf(due) + tenders

    Column(
        modifier = modifier.fillMaxWidth().automationId("onlineCashCollect"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(R.string.lao_collect_from, FullCashPickup.firstName(order)).uppercase(),
                color = cs.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.9.sp,
            )
            Text(
                text = moneyText(due),
                modifier = Modifier.automationId("onlineCashDue"),
                fontSize = 36.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        Text(
            text = stringResource(R.string.lao_customer_gave).uppercase(),
            color = cs.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.9.sp,
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The index sets both the label and the automation id. For example, onlineGave-0 is
            // the exact chip and onlineGave-1 is the first suggested tender.
            options.forEachIndexed { i, amount ->
                // Decimal-aware select so 12.4 matches the exact 12.40 chip regardless of scale.
                val selected = gave.value?.compareTo(amount) == 0
                FilterChip(
                    selected = selected,
                    onClick = { gave.value = amount },
                    label = {
                        Text(
                            text = if (i == 0) stringResource(com.garnevel.feature.onlineorders.R.string.onl_exact) else moneyText(amount),
                            modifier = Modifier.fillMaxWidth(),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .automationId("onlineGave-$i"),
                )
            }
        }
        // Copied into a local so the null check smart-casts it for the change call. The value
        // property of a MutableState cannot be smart-cast directly.
        val given = gave.value
        if (given != null) {
            Surface(shape = RoundedCornerShape(12.dp), color = cs.surfaceContainerHigh, modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.lao_change_due), modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The amount comes from FullCashPickup.change(due, given) each time this runs,
                    // so choosing another chip updates it at once and nothing is saved.
                    Text(
                        text = moneyText(FullCashPickup.change(due, given)),
                        modifier = Modifier.automationId("onlineChange"),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
            }
        }
    }
}

/** The accept-button word, or null for the plain accept button. */
@Composable
fun khaiAcceptText(order: OrderRequest, counter: CashPickupAccept): String? = when (FullCashPickup.acceptWord(counter, order)) {
    // The when has no else branch, so the compiler checks that these branches cover every
    // CashPickupAccept value. Plain maps to null, which tells the caller to keep its plain accept
    // label.
    CashPickupAccept.Cook -> stringResource(R.string.lao_accept_and_cook)
    CashPickupAccept.Make -> stringResource(R.string.lao_accept_and_make)
    CashPickupAccept.Plain -> null
}
