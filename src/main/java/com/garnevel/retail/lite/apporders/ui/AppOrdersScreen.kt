/*
 * Compose screens for online app orders in the Lite retail app. The list screen turns each order
 * into an OnlineOrderRow with a status, tone and labels, and passes the rows, an optional shop
 * status card and a footer to the shared online orders shell. The detail screen reads the order's
 * stage from AppOrdersState to pick a banner, a packing checklist or priced lines, where the
 * payment card goes, and the single action in the bottom bar. State comes in through
 * AppOrdersState and AppOrderLogic, and every change goes out through the callbacks. The screens
 * themselves hold only local UI state: the held proof flag and the slip dialog.
 */
package com.garnevel.retail.lite.apporders.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.designsystem.theme.slateGrey
import com.garnevel.core.fnbui.liteorders.DropPointActions
import com.garnevel.core.khaimedia.CounterMediaOrder
import com.garnevel.core.khaimedia.CounterOrderTools
import com.garnevel.core.khaimedia.CounterProblemsButton
import com.garnevel.core.khaimedia.CounterProofCapture
import com.garnevel.core.khaimedia.LiteCounterMediaTheme
import com.garnevel.core.khaimedia.MediaApi
import com.garnevel.core.liteui.LiteOnlineOrdersScreen
import com.garnevel.core.liteui.LiteOnlineShopStatusCard
import com.garnevel.core.liteui.OnlineChannel
import com.garnevel.core.liteui.OnlineOrderRow
import com.garnevel.core.liteui.OnlineTone
import com.garnevel.core.liteui.R as LiteR
import com.garnevel.core.model.KhaiCounter
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.RiderHandover
import com.garnevel.core.posui.automationId
import com.garnevel.retail.lite.R
import com.garnevel.retail.lite.apporders.AppOrderLogic
import com.garnevel.retail.lite.apporders.AppOrderStage
import com.garnevel.retail.lite.apporders.AppOrdersState
import com.garnevel.retail.lite.apporders.HandoverPayment

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

import kotlinx.coroutines.launch

/**
 * AppOrderSaleCard lists at most this many lines and then adds a count of the rest. For example, 6
 * items show 4 lines and a note for the other 2.
 */
private const val MAX_SALE_LINES = 4
/**
 * 24-hour clock format, applied after converting to the device's default zone. It is used for the
 * paused-until time and the last update time.
 */
private val HHMM = DateTimeFormatter.ofPattern("HH:mm")
private val TODO = setOf(AppOrderStage.New, AppOrderStage.WaitingForCustomer, AppOrderStage.Pack, AppOrderStage.Ready)


/**
 * Online orders (Lite), on the shared online orders shell, with a footer for retrying refused
 * handovers, counter problems and the settlement tools.
 *
 * [mediaApi] adds the counter problems button.
 */
@Composable
fun AppOrdersScreen(
    state: AppOrdersState,
    onOpen: (OrderRequest) -> Unit,
    onSettings: () -> Unit,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRetryHandover: (UUID) -> Unit = {},
    onShareShop: (() -> Unit)? = null,
    onOnlineShopSettings: (() -> Unit)? = null,
    onPause: (() -> Unit)? = null,
    onResume: (() -> Unit)? = null,
    mediaApi: MediaApi? = null,
    settlementTools: @Composable () -> Unit = {},
) {
    // The Unit key runs the refresh once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onRefresh() }

    // This current time feeds the answer countdowns in the rows.
    val now by rememberNow()

    // A disabled shop counts as no settings, which leaves shopStatus null, so the shell shows no
    // status card.
    val settings = state.settings?.takeIf { it.enabled }
    // Rows are rebuilt on every recomposition. retailOnlineRow must be composable because it
    // resolves string resources.
    val rows = state.orders.map { request -> retailOnlineRow(state, request, now) }

    val shopStatus: (@Composable () -> Unit)? = settings?.let { sp ->
        @Composable {
            val paused = sp.pausedForMisses || sp.pausedUntil != null
            // The toggle is onPause while taking orders, and that may be null. Otherwise it is
            // onResume, falling back to onSettings when onResume is null. The Elvis operator binds
            // only to the else branch.
            LiteOnlineShopStatusCard(
                takingOrders = sp.takingOrders,
                statusText = stringResource(
                    when {
                        // Taking orders is checked first, so it wins even if a pause flag is still
                        // set.
                        sp.takingOrders -> LiteR.string.loo_taking
                        paused -> LiteR.string.loo_paused
                        else -> LiteR.string.loo_not_taking
                    },
                ),
                // Paused for misses has no end time to show.
                pausedNote = when {
                    // A miss pause wins over a timed pause. For example, pausedUntil 14:30+00:00
                    // on a UTC+7 device shows "21:30" in the branch below, but only while not
                    // taking orders.
                    sp.pausedForMisses -> stringResource(R.string.ao_paused_misses)
                    !sp.takingOrders && sp.pausedUntil != null -> stringResource(
                        LiteR.string.loo_paused_until,
                        sp.pausedUntil!!.atZoneSameInstant(ZoneId.systemDefault()).format(HHMM),
                    )
                    else -> null
                },
                toggleLabel = when {
                    // Without the matching callback there is no label. For example, a paused shop
                    // with onResume null shows no toggle text.
                    sp.takingOrders && onPause != null -> stringResource(LiteR.string.loo_pause)
                    paused && onResume != null -> stringResource(LiteR.string.loo_resume)
                    else -> null
                },
                busy = state.saving,
                onToggle = if (sp.takingOrders) onPause else onResume ?: onSettings,
            )
        }
    }

    // Shared list shell. Tapping a row looks the order up by the row id, and nothing happens if
    // the order is no longer in the state.
    LiteOnlineOrdersScreen(
        rows = rows,
        loaded = state.loaded,
        onBack = onBack,
        onRow = { row -> state.order(row.id)?.let(onOpen) },
        offline = state.offline,
        updatedAt = state.updatedAtMs?.let {
            // The epoch milliseconds are shown as HH:mm in the device zone. A null timestamp shows
            // no update time.
            Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(HHMM)
        },
        notice = state.notice,
        onShareShop = onShareShop,
        onShopSettings = onOnlineShopSettings,
        shopStatus = shopStatus,
        footer = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Destructuring over the refused map gives one alert and one retry button per
                // order id, with the stored reason in the message.
                state.refusedHandovers.forEach { (id, why) ->
                    AoInfo(
                        stringResource(R.string.ao_handover_not_linked, why),
                        Tone.Alert,
                    )
                    // The retry button passes the map key, so each button retries only its own
                    // order.
                    OutlinedButton(onClick = { onRetryHandover(id) }) {
                        Text(stringResource(R.string.ao_retry_handover))
                    }
                }
                // The problems button appears only when a media API is supplied, and it is wrapped
                // in the counter media theme.
                mediaApi?.let {
                    LiteCounterMediaTheme { CounterProblemsButton(it) }
                }
                // Caller-supplied settlement tools always come last in the footer. By default they
                // are empty.
                settlementTools()
            }
        },
    )
}

/** One row of the online orders list for an app order. */
@Composable
private fun retailOnlineRow(state: AppOrdersState, order: OrderRequest, now: OffsetDateTime): OnlineOrderRow {
    // The stage comes from the state and AppOrderLogic maps it to a list kind. This when has no
    // else branch, so a new ListKind value needs a branch here or the code will not compile.
    val stage = state.stage(order)
    val kind = AppOrderLogic.listKind(order, stage)
    val (status, tone) = when (kind) {
        // An order waiting for an answer shows a countdown from now to its acceptBy time.
        AppOrderLogic.ListKind.Answer -> stringResource(
            LiteR.string.loo_status_answer,
            KhaiCounter.countdown(order.acceptBy, now),
        ) to OnlineTone.Answer
        AppOrderLogic.ListKind.WaitingForCustomer -> stringResource(LiteR.string.loo_status_waiting) to OnlineTone.Warn
        AppOrderLogic.ListKind.Packing -> stringResource(LiteR.string.loo_status_packing) to OnlineTone.Progress
        AppOrderLogic.ListKind.Packed -> stringResource(LiteR.string.loo_status_packed) to OnlineTone.Ready
        AppOrderLogic.ListKind.OnTheWay -> stringResource(LiteR.string.loo_status_on_the_way) to OnlineTone.Ink
        AppOrderLogic.ListKind.PickedUp -> stringResource(LiteR.string.loo_status_picked_up) to OnlineTone.Done
        AppOrderLogic.ListKind.Delivered -> stringResource(LiteR.string.loo_status_delivered) to OnlineTone.Done
        AppOrderLogic.ListKind.Cancelled -> stringResource(LiteR.string.loo_status_cancelled) to OnlineTone.Closed
        AppOrderLogic.ListKind.Refused -> stringResource(LiteR.string.loo_status_refused) to OnlineTone.Closed
    }
    // Pickup wins when the order is not a delivery. Otherwise the label names the shop's own
    // delivery or a Khai rider.
    val fulfilmentLabel = stringResource(
        when {
            !AppOrderLogic.isDelivery(order) -> LiteR.string.loo_pickup
            order.khaiSelfDelivery -> LiteR.string.loo_delivery_own
            else -> LiteR.string.loo_delivery_khairider
        },
    )
    // The first matching branch wins. Answer shows the item count, Closed shows the resolution
    // reason, and the rest describe payment: verified online, slip uploaded, online but not yet
    // paid, cash on delivery, or cash at the counter.
    val detailLabel = when {
        // While the order waits for an answer, the gloss is the item count.
        kind == AppOrderLogic.ListKind.Answer -> {
            // For example, 1 item gives the singular string and 3 items give the plural with 3. An
            // empty order also takes the plural, with 0.
            val size = order.items.size
            if (size == 1) {
                stringResource(LiteR.string.loo_one_item)
            } else {
                stringResource(LiteR.string.loo_n_items, size)
            }
        }
        // A blank or missing reason yields null, and listOfNotNull then drops it, leaving only the
        // fulfilment label.
        stage == AppOrderStage.Closed ->
            order.resolutionReason?.takeIf { it.isNotBlank() }
        AppOrderLogic.paidOnline(order) && AppOrderLogic.paymentVerified(order) ->
            stringResource(LiteR.string.loo_pay_paid_qr)
        AppOrderLogic.paidOnline(order) && !order.paymentProofStoreId.isNullOrBlank() ->
            stringResource(LiteR.string.loo_pay_slip)
        AppOrderLogic.paidOnline(order) -> stringResource(LiteR.string.loo_pay_not_yet)
        AppOrderLogic.isDelivery(order) -> stringResource(LiteR.string.loo_pay_cod)
        else -> stringResource(LiteR.string.loo_pay_cash_counter)
    }
    // Finished decides both the time shown and a row flag.
    val finished = AppOrderLogic.finished(order, stage)
    // Arguments are positional, so their order must match OnlineOrderRow. A null order number
    // becomes an empty string. The payment flag is true unless payment is online and verified, and
    // it is false once the order is picked up or delivered.
    return OnlineOrderRow(
        order.orderRequestId,
        if (order.isKhaiDelivery) OnlineChannel.KhaiDelivery else OnlineChannel.WebShop,
        order.orderNo.orEmpty().trim(),
        listOfNotNull(fulfilmentLabel, detailLabel).joinToString(", "),
        status,
        tone,
        AppOrderLogic.saleTotal(order),
        finished,
        // A finished order shows when its status last changed.
        if (finished) {
            // This uses the last history entry with a timestamp, and falls back to orderMade when
            // no entry has one.
            order.statusHistory.lastOrNull { it.at != null }?.at ?: order.orderMade
        } else {
            // An open order always shows when it was made.
            order.orderMade
        },
        order.orderNo ?: "",
        order.customerName.trim(),
        AppOrderLogic.isDelivery(order),
        !(AppOrderLogic.paidOnline(order) && AppOrderLogic.paymentVerified(order))
            && kind != AppOrderLogic.ListKind.PickedUp && kind != AppOrderLogic.ListKind.Delivered,
        kind == AppOrderLogic.ListKind.Cancelled || kind == AppOrderLogic.ListKind.Refused,
        order.customerPhone,
        order.items.map { it.name },
        order.chat?.unread ?: 0,
    )
}

/** One app order: the items to pack, payment, delivery, and the next step in the bottom bar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppOrderDetailScreen(
    order: OrderRequest,
    state: AppOrdersState,
    onToggle: (UUID) -> Unit,
    onReady: () -> Unit,
    onPaymentReceived: () -> Unit,
    loadSlip: suspend () -> ByteArray?,
    onHandover: () -> Unit,
    onRetryHandover: () -> Unit = {},
    onBack: () -> Unit,
    onDelivered: () -> Unit = {},
    // Counter media tools show only for a Khai delivery order.
    mediaApi: MediaApi? = null,
) {
    // Media tools are dropped for any order that is not a Khai delivery, even when an API is
    // given.
    val liteMedia = mediaApi?.takeIf { order.isKhaiDelivery }

    // Order summary for the media tools. A blank first name falls back to the full customer name,
    // and a null order number becomes empty.
    val liteOrder = CounterMediaOrder(
        order.orderRequestId.toString(),
        order.orderNo ?: "",
        AppOrderLogic.firstName(order).ifBlank { order.customerName },
        order.driverName,
        AppOrderLogic.canMarkDelivered(order),
    )
    // Set by the proof capture; keeps the delivered button disabled while it is held.
    var proofHeld by remember(order.orderRequestId) { mutableStateOf(false) }
    // Busy is true only when the state's busy order is this one, so work on another order leaves
    // these buttons enabled.
    val stage = state.stage(order)
    val busy = state.busyOrder == order.orderRequestId
    // Ticked line ids for this order, or an empty set if none has been ticked yet.
    val ticked = state.packed[order.orderRequestId].orEmpty()
    // Lines without an id are skipped, so they never block readiness.
    val lineIds = order.items.mapNotNull { it.lineId }
    // all() on an empty list is true. An order with no line ids can therefore be marked ready at
    // once.
    val allTicked = lineIds.all(ticked::contains)
    // This decides where the payment card goes and whether handover is allowed.
    val handoverPayment = AppOrderLogic.handoverPayment(order)

    val now by rememberNow()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val t = when (stage) {
                        // The packing stage titles the bar with the order number. Every other
                        // stage uses orderTitle.
                        AppOrderStage.Pack -> stringResource(R.string.ao_pack_title, order.orderNo.orEmpty())
                        else -> orderTitle(order)
                    }
                    Text(t, fontWeight = FontWeight.ExtraBold)
                },
                navigationIcon = {
                    IconButton(onClick = onBack, modifier = Modifier.automationId("appOrderDetailBack")) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    val (pillText, pillTone) = stagePill(order, stage, now)
                    Pill(pillText, pillTone, Modifier.padding(end = 12.dp).automationId("appOrderDetailStage"))
                },
            )
        },
        bottomBar = {
            Surface(color = Color.White, shadowElevation = 8.dp) {
                // The notice always comes first. After it, a refused handover wins, then a pending
                // one, and only otherwise the stage action. A receipt number outside Done counts
                // as pending.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    state.notice?.let {
                        AoInfo(it, Tone.Alert, Modifier.automationId("appOrderNotice"))
                    }
                    // Both maps are keyed by order id. A pending value is the receipt number shown
                    // in the pending note.
                    val refused = state.refusedHandovers[order.orderRequestId]
                    val pending = state.pendingHandovers[order.orderRequestId]
                    if (refused != null) {
                        AoInfo(stringResource(R.string.ao_handover_not_linked, refused), Tone.Alert)
                        Button(
                            onClick = onRetryHandover,
                            modifier = Modifier.fillMaxWidth().automationId("appOrderRetryHandover"),
                        ) { Text(stringResource(R.string.ao_retry_handover)) }
                    } else if (pending != null ||
                        (stage != AppOrderStage.Done && !order.counterReceiptNo.isNullOrBlank())
                    ) {
                        // The handover to the till is still on its way.
                        AoInfo(
                            stringResource(R.string.ao_handover_pending, pending ?: order.counterReceiptNo.orEmpty()),
                            Tone.Busy,
                        )
                    } else {
                        // Stages not listed here get no action button.
                        when (stage) {
                            // Disabled until every line with an id is ticked. The label gives the
                            // total to tick, not the number left. For example, 3 lines still read
                            // 3 after one is ticked.
                            AppOrderStage.Pack -> Button(
                                onClick = onReady,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).automationId("appOrderReady"),
                                enabled = allTicked && !busy,
                                shape = RoundedCornerShape(999.dp),
                            ) {
                                Text(
                                    if (allTicked) {
                                        stringResource(R.string.ao_ready)
                                    } else {
                                        stringResource(R.string.ao_ready_tick_all, lineIds.size)
                                    },
                                    fontWeight = FontWeight.ExtraBold,
                                )
                            }
                            // A slip still to check shows a note and disables the handover button
                            // below.
                            AppOrderStage.Ready -> {
                                if (handoverPayment == HandoverPayment.SlipToCheck) {
                                    AoInfo(stringResource(R.string.ao_check_slip_first), Tone.Busy)
                                }
                                // A null result shows no pay-rider note. This when has no else, so
                                // a new RiderHandover type needs a branch. A split shows the
                                // total, the amount paid by QR and the shop's offer.
                                AppOrderLogic.riderHandover(order)?.let { handover ->
                                    val payRider = when (handover) {
                                        is RiderHandover.PaidInQr ->
                                            stringResource(R.string.ao_pay_rider, money(handover.total))
                                        is RiderHandover.ShopFree ->
                                            stringResource(R.string.ao_pay_rider_free, money(handover.total))
                                        is RiderHandover.Split -> stringResource(
                                            R.string.ao_pay_rider_split,
                                            money(handover.total),
                                            money(handover.inQr),
                                            money(handover.shopOffer),
                                        )
                                    }
                                    AoInfo(payRider, Tone.Busy, Modifier.automationId("appOrderPayRider"))
                                }
                                // Handover is blocked only by an unchecked slip or by busy state,
                                // not by packing.
                                Button(
                                    onClick = onHandover,
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                                        .automationId("appOrderHandover"),
                                    enabled = handoverPayment != HandoverPayment.SlipToCheck && !busy,
                                    shape = RoundedCornerShape(999.dp),
                                ) { Text(stringResource(R.string.ao_handover), fontWeight = FontWeight.ExtraBold) }
                            }
                            // The delivered button is shown only when AppOrderLogic allows it. It
                            // is disabled while busy or while the proof capture holds it.
                            AppOrderStage.Done -> if (AppOrderLogic.canMarkDelivered(order)) {
                                Button(
                                    onClick = onDelivered,
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                                        .automationId("appOrderDelivered"),
                                    enabled = !busy && !proofHeld,
                                    shape = RoundedCornerShape(999.dp),
                                ) { Text(stringResource(R.string.ao_delivered), fontWeight = FontWeight.ExtraBold) }
                            }
                            else -> Unit
                        }
                    }
                }
            }
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Stage banner above the items. Other stages show none.
            when (stage) {
                AppOrderStage.Done -> {
                    // A pending receipt number wins over the stored one. If neither exists, an
                    // empty string is shown.
                    val receipt = state.pendingHandovers[order.orderRequestId]
                        ?: order.counterReceiptNo.orEmpty()
                    AoInfo(
                        stringResource(R.string.ao_done_receipt, receipt),
                        Tone.Ok,
                        Modifier.automationId("appOrderDoneReceipt"),
                    )
                }
                // Countdown to the customer's reply deadline from now. respondBy is passed as is,
                // even when there are no changes.
                AppOrderStage.WaitingForCustomer ->
                    AoInfo(
                        stringResource(
                            R.string.ao_waiting_customer,
                            AppOrderLogic.firstName(order),
                            KhaiCounter.countdown(order.changes?.respondBy, now),
                        ),
                        Tone.Busy,
                    )
                // Closed orders get only a quiet note here, with no action.
                AppOrderStage.Closed -> AoInfo(
                    stringResource(R.string.ao_closed_note),
                    Tone.Quiet,
                )
                else -> Unit
            }

            // A slip to check puts the payment card above the items; otherwise it follows them.
            val slipFirst = handoverPayment == HandoverPayment.SlipToCheck
            // The payment card is shown exactly once: here, or after the items and note when there
            // is no slip to check.
            if (slipFirst) {
                PaymentCard(order, busy, onPaymentReceived, loadSlip)
            }

            // Item list. In the Pack stage it works as a checklist, and in the other stages it
            // shows prices.
            AoCard(padding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)) {
                order.items.forEachIndexed { i, line ->
                    if (i > 0) HorizontalDivider(color = Hairline)
                    // A local copy lets the lambdas below use the id as non-null after the check.
                    val lineId = line.lineId
                    // Rows are tappable only while packing and only when the line has an id. Other
                    // rows ignore taps.
                    val lineLevel = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .let { m ->
                            if (stage == AppOrderStage.Pack && lineId != null) {
                                m.clickable { onToggle(lineId) }
                            } else {
                                m
                            }
                        }
                    // The test id embeds the line id. A line without one gives the text "null".
                    Row(
                        modifier = lineLevel.automationId("appOrderPack-${line.lineId}"),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (stage == AppOrderStage.Pack) {
                            // The new checked value is ignored. Both a checkbox tap and a row tap
                            // call onToggle, which flips the line in the state.
                            Checkbox(
                                checked = lineId != null && lineId in ticked,
                                onCheckedChange = { lineId?.let(onToggle) },
                            )
                        }
                        // The quantity drops trailing zeros without using exponent notation. For
                        // example, 2.000 shows "2x" and 1.50 shows "1.5x".
                        Text(
                            "${line.quantity.stripTrailingZeros().toPlainString()}x ${line.name}",
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp,
                        )
                        // Prices are hidden while packing, so the checklist shows names and
                        // quantities only.
                        if (stage != AppOrderStage.Pack) {
                            Text(
                                money(line.subTotalAfterTax),
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }

            CustomerNote(order)

            if (!slipFirst) {
                PaymentCard(order, busy, onPaymentReceived, loadSlip)
            }

            // Only delivery orders get the drop point and rider card. With self-delivery the
            // shop's own rider is named; otherwise the driver's name is shown, or a not-yet note
            // when it is blank.
            if (AppOrderLogic.isDelivery(order)) {
                AoCard {
                    DropPointActions(order)
                    Text(
                        stringResource(R.string.ao_rider),
                        color = slateGrey,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        when {
                            order.khaiSelfDelivery -> stringResource(R.string.ao_self_rider)
                            else -> order.driverName?.takeIf { it.isNotBlank() }
                                ?: stringResource(R.string.ao_rider_not_yet)
                        },
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        stringResource(R.string.ao_ask_order_no, order.orderNo.orEmpty()),
                        color = slateGrey,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Only non-null for Khai delivery orders with an API.
            if (liteMedia != null) {
                LiteCounterMediaTheme {
                    CounterOrderTools(liteMedia, liteOrder, lite = true)
                    // Proof capture only while the order is out with the shop's own rider.
                    if (liteOrder.activeOwnDelivery) {
                        // The capture reports whether it holds the proof, and while it does, the
                        // Done button stays disabled.
                        CounterProofCapture(liteMedia, liteOrder) { proofHeld = it }
                    }
                }
            }

            // Bottom space so the last card is not flush with the end of the scroll.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Payment card. It shows how the order is paid and who the payment waits for, and adds view-slip
 * and payment-received buttons only when a slip is waiting to be checked.
 */
@Composable
private fun PaymentCard(
    order: OrderRequest,
    busy: Boolean,
    onPaymentReceived: () -> Unit,
    loadSlip: suspend () -> ByteArray?,
) {
    // The decoded slip is keyed by order, so a new order starts with no slip. The viewing and
    // missing flags are not keyed.
    var slip by remember(order.orderRequestId) { mutableStateOf<ImageBitmap?>(null) }
    var viewing by remember { mutableStateOf(false) }
    var slipMissing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    AoCard {
        Text(
            stringResource(R.string.ao_paid_how),
            color = slateGrey,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            paymentLine(order),
            modifier = Modifier.automationId("appOrderPayment"),
            fontWeight = FontWeight.Bold,
        )

        // Only "Shop" and "Rider" add a wait note. Any other value, null included, shows none.
        when (AppOrderLogic.payWaitingFor(order)) {
            "Shop" -> Text(
                stringResource(R.string.ao_wait_pay_shop, AppOrderLogic.firstName(order)),
                modifier = Modifier.automationId("appOrderPayWait"),
                color = slateGrey,
                style = MaterialTheme.typography.bodySmall,
            )
            "Rider" -> Text(
                stringResource(R.string.ao_wait_pay_rider, AppOrderLogic.firstName(order)),
                modifier = Modifier.automationId("appOrderPayWait"),
                color = slateGrey,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Both conditions are needed. A slip to check with no stored proof id shows no slip
        // buttons.
        if (AppOrderLogic.handoverPayment(order) == HandoverPayment.SlipToCheck &&
            !order.paymentProofStoreId.isNullOrBlank()
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Every press loads the slip again. Bytes that are null or cannot be
                            // decoded leave the slip null, mark it missing, and still open the
                            // dialog.
                            val bytes = loadSlip()
                            slip = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
                            slipMissing = slip == null
                            viewing = true
                        }
                    },
                    modifier = Modifier.weight(1f).automationId("appOrderViewSlip"),
                ) {
                    Text(stringResource(R.string.ao_view_slip))
                }
                Button(
                    onClick = onPaymentReceived,
                    modifier = Modifier.weight(1f).automationId("appOrderPaymentReceived"),
                    enabled = !busy,
                ) { Text(stringResource(R.string.ao_payment_received)) }
            }
            Text(
                stringResource(R.string.ao_slip_hint),
                color = slateGrey,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The dialog shows the slip fitted within 420 dp of height. If there is no image, it shows the
    // missing text when the load failed.
    if (viewing) {
        AlertDialog(
            onDismissRequest = { viewing = false },
            confirmButton = {
                TextButton(onClick = { viewing = false }) { Text(stringResource(R.string.btn_close)) }
            },
            title = { Text(stringResource(R.string.ao_slip_title, order.orderNo.orEmpty())) },
            text = {
                val bmp = slip
                if (bmp != null) {
                    Image(
                        bitmap = bmp,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 420.dp)
                            .automationId("appOrderSlipImage"),
                        contentScale = ContentScale.Fit,
                    )
                } else if (slipMissing) {
                    Text(stringResource(R.string.ao_slip_missing))
                }
            },
        )
    }
}

/** The sale lines of an app order, with a note on the rider's fee for a delivery. */
@Composable
fun AppOrderSaleCard(order: OrderRequest) {
    // Sale lines with their after-tax subtotals, cut at MAX_SALE_LINES.
    AoCard(padding = PaddingValues(horizontal = 14.dp, vertical = 10.dp)) {
        order.items.take(MAX_SALE_LINES).forEach { line ->
            TotalRow(
                "${line.quantity.stripTrailingZeros().toPlainString()}x ${line.name}",
                money(line.subTotalAfterTax),
                true,
            )
        }
        // For example, 6 items print 4 lines and this note with 6 - 4 = 2.
        if (order.items.size > MAX_SALE_LINES) {
            Text(
                stringResource(R.string.ao_more_lines, order.items.size - MAX_SALE_LINES),
                color = slateGrey,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The rider's fee is not in any sale line.
        if (AppOrderLogic.isDelivery(order)) {
            // Only a positive charge is named. Zero, a negative amount or null give the plain
            // note.
            val fee = order.deliveryCharges?.takeIf { it.signum() > 0 }
            Text(
                if (fee != null) {
                    stringResource(
                        R.string.ao_rider_fee_not_in_sale,
                        money(fee), AppOrderLogic.firstName(order),
                    )
                } else {
                    stringResource(R.string.ao_rider_fee_not_in_sale_plain)
                },
                modifier = Modifier.automationId("appOrderRiderFeeNote"),
                color = slateGrey,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Panel for an order paid in the app, naming the staff member who verified the payment. */
@Composable
fun PaidInAppPanel(order: OrderRequest) {
    // Panel with a primary-colour border. A null staff name for the verifier shows "-".
    val shape = RoundedCornerShape(12.dp)
    val panelBg = Color(4294965494L)
    Surface(
        modifier = Modifier.fillMaxWidth().automationId("appOrderPaidInApp"),
        shape = shape,
        color = panelBg,
        border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                stringResource(R.string.ao_paid_in_app),
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                stringResource(
                    R.string.ao_paid_in_app_sub,
                    AppOrderLogic.staffName(order.paymentVerifiedBy) ?: "-",
                ),
                color = slateGrey,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
