package com.garnevel.core.liteui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import java.math.BigDecimal

/**
 * Delay in milliseconds before taps and the new-sale line respond, so a tap landing as this screen
 * first appears does not start the next sale.
 */
private const val SALE_DONE_DEBOUNCE_MS = 400L

/** Success state: payment confirmation with the [changeDue] to hand back, followed by
 *  optional receipt, order call and payment details.
 *
 *  @param changeDue the clerk's change; rendered even when it is zero.
 *  @param onDone starts the next sale.
 *  @param tapAnywhere when true, a tap anywhere on the screen continues once the screen is armed.
 *  @param extra additional content below the details.
 *  @param actions content below everything else.
 *  @param paid the paid total, if known.
 *  @param paidBy the payment method, if known.
 *  @param cash whether cash was handed over.
 */
@Composable
fun LiteSaleDone(
    changeDue: BigDecimal,
    receiptNo: String?,
    onDone: () -> Unit,
    callNo: String? = null,
    tapAnywhere: Boolean = false,
    extra: @Composable ColumnScope.() -> Unit = {},
    actions: @Composable ColumnScope.() -> Unit = {},
    paid: BigDecimal? = null,
    paidBy: String? = null,
    cash: Boolean = false,
) {
    // rememberUpdatedState keeps the lambda call fresh across recomposition without
    // restarting the effect; the effect restarts whenever the tap count changes.
    var count by remember { mutableStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnDone by rememberUpdatedState(onDone)
    LaunchedEffect(count, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            currentOnDone()
        }
    }

    // Tap-to-continue is armed only after a short delay.
    var armed by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once per entry into composition, and armed stays true from then
    // on.
    LaunchedEffect(Unit) {
        delay(SALE_DONE_DEBOUNCE_MS)
        armed = true
    }

    val paidText = stringResource(R.string.checkout_payment_complete)
    val newSale = stringResource(R.string.checkout_new_sale)

    LiteScaffold {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(armed, tapAnywhere) {
                    if (!tapAnywhere) {
                        // Returning installs no tap detector, leaving taps free for the clickable
                        // line and actions below.
                        return@pointerInput
                    }
                    detectTapGestures(
                        onTap = {
                            if (armed) {
                                // Each armed tap bumps count, which restarts the count-keyed
                                // effect above; onDone is then called through that effect once the
                                // lifecycle is resumed.
                                count++
                            }
                        },
                    )
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LiteMono(
                text = paidText,
                role = LiteRole.Title,
                color = HighContrastScheme.statusOk,
            )

            val total = stringResource(R.string.liteui_sale_done_total)
            val change = stringResource(R.string.checkout_change)

            // Change is rendered unconditionally, including zero.
            LiteBlock {
                LiteRoleColumn(role = LiteRole.Total) {
                    LiteMoneyWhen(
                        label = change,
                        amount = changeDue,
                        labelRole = LiteRole.Total,
                    )
                    // paid may be null here; the total line's handling of null is left to
                    // LiteMoneyWhen.
                    LiteMoneyWhen("$total:", paid, LiteRole.bodyStrong)
                }
            }
            // Method line, omitted entirely when no method is given.
            if (paidBy != null) {
                val via = stringResource(R.string.checkout_paid_by, paidBy)
                LiteMono(
                    text = via,
                    role = LiteRole.body,
                    color = LiteColors.Muted,
                    modifier = Modifier.padding(top = LiteTokens.space.sm),
                )
            }
            // Shown in the danger colour as a reminder that cash changed hands.
            if (cash) {
                val cashHandedOver = stringResource(R.string.checkout_cash_handed_over)
                LiteMono(
                    text = cashHandedOver,
                    role = LiteRole.body,
                    color = LiteColors.danger,
                    modifier = Modifier.padding(top = LiteTokens.space.md),
                )
            }
            receiptNo?.let { no ->
                val receipt = stringResource(R.string.checkout_receipt_no, no)
                LiteMono(
                    text = receipt,
                    role = LiteRole.bodyStrong,
                    color = LiteColors.abyss,
                    modifier = Modifier.padding(top = LiteTokens.space.md),
                )
            }
            callNo?.let { no ->
                val order = stringResource(R.string.checkout_order_called, no)
                LiteMono(
                    text = order,
                    role = LiteRole.bodyStrong,
                    color = LiteColors.abyss,
                    modifier = Modifier.padding(top = LiteTokens.space.md),
                )
            }
            // extra sits between the payment details and the new-sale line; actions goes last,
            // after the spacer.
            extra()
            LiteMono(
                text = newSale,
                role = LiteRole.bodyStrong,
                color = LiteColors.abyss,
                modifier = Modifier
                    .padding(top = LiteTokens.space.lg)
                    .clickable(enabled = armed) { onDone() },
            )
            Spacer(Modifier.height(LiteTokens.space.lg))
            actions()
        }
    }
}
