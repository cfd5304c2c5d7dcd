/*
 * Small composable helpers for the app-orders screens: shared colours, pill, card and callout
 * surfaces, and functions that turn an OrderRequest into display strings. The text helpers are
 * @Composable because they read string resources and composition locals, so they can only run
 * during composition. A Tone supplies the ground and ink colours that Pill and AoInfo paint with,
 * and stagePill returns a label paired with the Tone for a Pill to draw. Delivery mode, totals,
 * first names and payment checks all come from AppOrderLogic.
 */
package com.garnevel.retail.lite.apporders.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.model.KhaiCounter
import com.garnevel.core.model.OrderRequest
import com.garnevel.retail.lite.R
import com.garnevel.retail.lite.apporders.AppOrderLogic
import com.garnevel.retail.lite.apporders.AppOrderStage
import com.garnevel.retail.lite.apporders.LiteRestriction

import java.math.BigDecimal
import java.time.OffsetDateTime

// ── shared bits ─────────────────────────────────────────────────────────────

val CardBorder = Color(0xFFE3E8E5)
val Hairline = Color(0xFFEDEDED)

@Composable
fun Pill(text: String, tone: Tone, modifier: Modifier = Modifier) {
    // A 999.dp corner radius is larger than half of any pill's height, so both ends are always
    // fully rounded.
    Surface(modifier = modifier, shape = RoundedCornerShape(999.dp), color = tone.ground) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp),
            color = tone.ink,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}

@Composable
fun AoCard(
    modifier: Modifier = Modifier,
    border: BorderStroke = BorderStroke(1.dp, CardBorder),
    padding: PaddingValues = PaddingValues(14.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so the card spans the full width even
    // when a custom modifier is passed.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        border = border,
    ) {
        // Caller content runs inside a Column with 8.dp spacing between children and, by default,
        // 14.dp inner padding.
        Column(modifier = Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** A callout band tinted by [tone]. */
@Composable
fun AoInfo(text: String, tone: Tone = Tone.Alert, modifier: Modifier = Modifier) {
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = tone.ground) {
        Text(
            text,
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = tone.ink,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Currency symbol followed by the amount formatted to the configured decimal places.
@Composable
fun money(amount: BigDecimal): String =
    LocalCurrencySymbol.current + NumberFormats.money(amount, LocalMoneyDecimalPlaces.current)

/**
 * This when has no else branch, so a new LiteRestriction value will not compile until it gets a
 * string here.
 */
@Composable
fun restrictionLabel(reason: LiteRestriction): String = stringResource(
    when (reason) {
        LiteRestriction.Tobacco -> R.string.ao_restricted_tobacco
        LiteRestriction.Cannabis -> R.string.ao_restricted_cannabis
        LiteRestriction.Alcohol -> R.string.ao_restricted_alcohol
        LiteRestriction.Lottery -> R.string.ao_restricted_lottery
        LiteRestriction.Gambling -> R.string.ao_restricted_gambling
        LiteRestriction.PassThrough -> R.string.ao_restricted_pass_through
    },
)

/**
 * A null orderNo becomes an empty string, so the title format still receives both of its
 * arguments.
 */
@Composable
fun orderTitle(order: OrderRequest): String =
    stringResource(R.string.ao_order_title, order.orderNo ?: "", AppOrderLogic.firstName(order))

@Composable
fun orderSummary(order: OrderRequest): String {
    val mode = stringResource(if (AppOrderLogic.isDelivery(order)) R.string.ao_delivery else R.string.ao_pickup)
    val items = order.items.size
    // Only exactly 1 uses the singular string; 0 and 3 both use ao_n_items with the count filled
    // in.
    val count = if (items == 1) stringResource(R.string.ao_one_item) else stringResource(R.string.ao_n_items, items)
    // Joins the three parts with " - " in a fixed order: mode, item count, then the sale total
    // formatted by money.
    return "$mode - $count - ${money(AppOrderLogic.saleTotal(order))}"
}

/** Stage label + tone for the status pill. */
@Composable
fun stagePill(order: OrderRequest, stage: AppOrderStage, now: OffsetDateTime): Pair<String, Tone> = when (stage) {
    // The countdown is computed from acceptBy against the caller's now, so the text changes only
    // when the caller recomposes with a fresh time.
    AppOrderStage.New -> stringResource(R.string.ao_stage_new_left, KhaiCounter.countdown(order.acceptBy, now)) to Tone.Alert
    AppOrderStage.WaitingForCustomer ->
        stringResource(R.string.ao_stage_waiting, AppOrderLogic.firstName(order)) to Tone.Busy
    AppOrderStage.Pack -> stringResource(R.string.ao_stage_pack) to Tone.Busy
    AppOrderStage.Ready -> stringResource(R.string.ao_stage_ready) to Tone.Ok
    AppOrderStage.Done -> stringResource(R.string.ao_stage_done) to Tone.Quiet
    AppOrderStage.Closed -> stringResource(R.string.ao_stage_closed) to Tone.Quiet
}

/**
 * One sentence about how this order is being paid, as shown to the cashier.
 */
@Composable
fun paymentLine(order: OrderRequest): String = when {
    // Branch order matters: a verified online payment wins, a proof store id counts only when the
    // payment is unverified, and an online order with neither shows ao_pay_qr_not_yet.
    AppOrderLogic.paidOnline(order) && AppOrderLogic.paymentVerified(order) ->
        stringResource(R.string.ao_pay_qr_checked)

    AppOrderLogic.paidOnline(order) && !order.paymentProofStoreId.isNullOrBlank() ->
        // A slip was sent, but the payment is not verified yet.
        stringResource(R.string.ao_pay_qr_slip_waiting)

    AppOrderLogic.paidOnline(order) -> stringResource(R.string.ao_pay_qr_not_yet)
    // This branch is reached only when the order was not paid online, so an online-paid delivery
    // never shows ao_pay_cod.
    AppOrderLogic.isDelivery(order) -> stringResource(R.string.ao_pay_cod)
    else -> stringResource(R.string.ao_pay_at_counter)
}
