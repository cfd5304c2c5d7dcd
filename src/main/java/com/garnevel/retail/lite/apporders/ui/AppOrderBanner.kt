/*
 * Renders the Compose UI for incoming app orders. A dark floating banner shows the first pending
 * order, with a countdown to its accept deadline and two action buttons. A compact entry chip
 * changes its label and tone with the counts of new and to-do orders. The banner reads a clock
 * State from rememberNow, so each tick recomposes it and recomputes the countdown through
 * KhaiCounter. User choices leave only through the callbacks; apart from that clock, neither
 * composable holds any state of its own.
 */
package com.garnevel.retail.lite.apporders.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.model.KhaiCounter
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.posui.automationId
import com.garnevel.retail.lite.R
import com.garnevel.retail.lite.apporders.AppOrderLogic

import java.time.OffsetDateTime

import kotlinx.coroutines.delay

/** Drives the per-second "answer in" countdown on the banner. */
@Composable
fun rememberNow(): State<OffsetDateTime> = produceState(initialValue = OffsetDateTime.now()) {
    // The loop has no exit of its own; it ends only when produceState cancels its coroutine as the
    // caller leaves the composition. Because delay suspends, the loop never blocks the main
    // thread.
    while (true) {
        // Each tick reads the wall clock afresh instead of adding one second to the last value, so
        // timing drift between ticks never builds up in the shown countdown.
        delay(1_000)
        value = OffsetDateTime.now()
    }
}

/**
 * The floating new-order banner for the first order in [orders]; shows nothing when
 * the list is empty.
 */
@Composable
fun AppOrderBanner(
    orders: List<OrderRequest>,
    onOpen: (OrderRequest) -> Unit,
    onAfterThisSale: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The early return comes before rememberNow is called, so an empty list starts no per-second
    // ticker and draws no Surface at all.
    val order = orders.firstOrNull() ?: return
    // Reading the State through the delegate subscribes this composable to it, so the whole banner
    // recomposes about once a second while it is shown.
    val now by rememberNow()
    val container = Color(0xFF191919)
    val shape = RoundedCornerShape(18.dp)
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .automationId("appOrderBanner"),
        shape = shape,
        color = container,
        tonalElevation = 0.dp,
        shadowElevation = 12.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null orderNo is passed to the title format as an empty string rather than
                // leaving the argument out.
                Text(
                    text = stringResource(R.string.ao_banner_title, order.orderNo ?: ""),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color.White,
                    modifier = Modifier.weight(1f).semantics {
                        // Assertive makes accessibility services interrupt current speech when the
                        // shown order changes; the ticking countdown stays outside the live region.
                        liveRegion = LiveRegionMode.Assertive
                    },
                )
                // The countdown text is derived from acceptBy and the ticking now, so it changes
                // on every recomposition driven by the clock.
                Pill(
                    text = stringResource(R.string.ao_answer_in, KhaiCounter.countdown(order.acceptBy, now)),
                    tone = Tone.Busy,
                    modifier = Modifier.automationId("appOrderBannerTimer"),
                )
            }
            val line = AppOrderBannerLine(order)
            // With three orders this appends two spaces and the "more" text formatted with 2; with
            // exactly one order, nothing is appended.
            val more = if (orders.size > 1) "  " + stringResource(R.string.ao_banner_more, orders.size - 1) else ""
            Text(
                text = line + more,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                color = Color.White.copy(alpha = 0.9f),
            )
            // Both buttons carry weight 1f, so they split the row into equal halves. Their labels
            // are kept to one unwrapped, ellipsized line, so long translations cannot push them
            // past the fixed 42dp height.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // onOpen receives the same first order the banner shows, while onAfterThisSale is
                // given no order and must work out its target itself.
                Button(
                    onClick = { onOpen(order) },
                    shape = RoundedCornerShape(999.dp),
                    modifier = Modifier.weight(1f).height(42.dp).automationId("appOrderBannerOpen"),
                ) {
                    Text(
                        text = stringResource(R.string.ao_banner_open),
                        maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                    )
                }
                OutlinedButton(
                    onClick = onAfterThisSale,
                    shape = RoundedCornerShape(999.dp),
                    border = BorderStroke(2.dp, Color.White),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                    modifier = Modifier.weight(1f).height(42.dp).automationId("appOrderBannerAfterSale"),
                ) {
                    Text(
                        text = stringResource(R.string.ao_banner_later),
                        maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                    )
                }
            }
        }
    }
}

/** Customer first name and order summary, e.g. for the banner's second line. */
@Composable
private fun AppOrderBannerLine(order: OrderRequest): String =
    AppOrderLogic.firstName(order) + " - " + orderSummary(order)

/** App-orders entry chip — "N new" / "N to do" / "App orders". */
@Composable
fun AppOrdersChip(newCount: Int, todo: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Only new orders switch the chip to the Alert tone; to-do orders on their own keep it Quiet.
    val tone = if (newCount > 0) Tone.Alert else Tone.Quiet
    val ground = tone.ground
    Surface(
        modifier = modifier
            .clickable(onClick = onClick)
            .automationId("btnAppOrders"),
        shape = RoundedCornerShape(999.dp),
        color = ground,
        tonalElevation = 0.dp,
    ) {
        val label =
            if (newCount == 1) stringResource(R.string.ao_chip_one_new)
            else if (newCount > 1) stringResource(R.string.ao_chip_new, newCount)
            else if (todo > 0) stringResource(R.string.ao_chip_todo, todo)
            else stringResource(R.string.ao_chip)
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            color = tone.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .padding(horizontal = 11.dp, vertical = 7.dp)
                .automationId("appOrdersBadge"),
        )
    }
}
