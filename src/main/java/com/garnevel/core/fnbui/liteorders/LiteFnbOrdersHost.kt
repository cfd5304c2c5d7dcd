/*
 * Lays an app-order reception layer over a counter app's screens and keeps the hub's foreground
 * flag in step with the lifecycle. LiteFnbOrdersLayer collects hub.state and shows at most one
 * overlay, in priority order: an open order, settings, today's list, then the waiting strip. The
 * pages never change state directly. Each button calls a hub method, and the result comes back
 * through hub.state on the next recomposition, including the busy order, notices and failed chits.
 * The order page picks its body and actions from the stage that LiteFnbOrderLogic derives for the
 * order.
 */
package com.garnevel.core.fnbui.liteorders

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.fnbui.R
import com.garnevel.core.posui.automationId
import java.util.UUID

/**
 * Wraps a counter app's screens with its app-order reception: the hub listens while the app is
 * in front, a strip calls out the orders still waiting, and the order sheet, today's list and the
 * settings open over [content].
 */
@Composable
fun LiteFnbOrdersHost(
    hub: LiteFnbOrdersHub,
    content: @Composable () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The hub polls and rings only while the app is started.
    DisposableEffect(hub, lifecycle) {
        // Only start and stop matter; every other lifecycle event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> hub.setForeground(true)
                Lifecycle.Event.ON_STOP -> hub.setForeground(false)
                else -> Unit
            }
        }
        // An observer added to a lifecycle that is already started receives ON_START right away,
        // so the hub goes to foreground without waiting for the next start.
        lifecycle.addObserver(observer)
        // Clearing foreground on dispose keeps the hub from staying in foreground once the host
        // leaves composition or the hub or lifecycle key changes, before the next effect adds its
        // own observer.
        onDispose {
            lifecycle.removeObserver(observer)
            hub.setForeground(false)
        }
    }
    // The layer comes after content in the Box, so it draws on top of the counter screens.
    Box(Modifier.fillMaxSize()) {
        content()
        LiteFnbOrdersLayer(hub)
    }
}

/** Everything the hub shows over the counter screens. */
@Composable
private fun BoxScope.LiteFnbOrdersLayer(hub: LiteFnbOrdersHub) {
    // Collection follows the lifecycle, so the layer stops reading the hub while the app is
    // stopped.
    val s by hub.state.collectAsStateWithLifecycle()
    val open = s.open
    // The first true branch wins: an open order hides settings and the list, and the strip shows
    // only when no page is open.
    when {
        open != null -> OrderPage(hub, open, s)
        s.settingsOpen -> SettingsPage(hub, s)
        s.listOpen -> OrdersPage(hub, s)
        s.banner.isNotEmpty() -> WaitingStrip(hub, s.banner, Modifier.align(Alignment.TopCenter))
    }
}

/** The strip over the counter naming the first order still waiting; a tap opens it. */
@Composable
private fun WaitingStrip(hub: LiteFnbOrdersHub, waiting: List<LiteAppOrder>, modifier: Modifier) {
    // first() needs a non-empty list, which the layer guarantees by testing the banner before
    // calling this.
    val first = waiting.first()
    Surface(
        modifier = modifier.fillMaxWidth().padding(8.dp).automationId("liteOrderBanner")
            .clickable { hub.open(first.id) },
        shape = RoundedCornerShape(16.dp),
        color = Lao.Primary,
        contentColor = Color.White,
        shadowElevation = 6.dp,
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.lao_new_order), fontWeight = FontWeight.ExtraBold)
                Text(LiteFnbOrderLogic.cardTitle(first.order))
            }
            // The strip counts the other waiting orders: with three waiting it shows "+2", and
            // with one it shows nothing.
            if (waiting.size > 1) Text("+${waiting.size - 1}", fontWeight = FontWeight.Bold)
        }
    }
}

/** A full-screen page with a close button, a title and the hub's notice under it. */
@Composable
private fun Page(
    title: String,
    notice: String?,
    onClose: () -> Unit,
    tag: String,
    body: @Composable () -> Unit,
) {
    // While a page is composed, the system back gesture runs the same close as its button.
    BackHandler(onBack = onClose)
    Surface(Modifier.fillMaxSize().automationId(tag), color = Lao.Ground) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = Lao.Ink, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                IconButton(onClick = onClose, modifier = Modifier.automationId("liteOrderClose"), content = closeIcon)
            }
            Notice(notice)
            body()
        }
    }
}

/** The hub's last failure, in words. Nothing when there is none. */
@Composable
internal fun Notice(notice: String?) {
    // Known hub codes map to string resources, and any other notice is shown as it is. A null
    // notice returns before anything is drawn.
    val text = when (notice) {
        null -> return
        LiteFnbOrdersHub.OFFLINE -> stringResource(R.string.lao_offline)
        LiteFnbOrdersHub.CANNOT_CANCEL_PICKED_UP -> stringResource(R.string.lao_cancel_picked_up)
        LiteFnbOrdersHub.CASH_NOT_RECORDED -> stringResource(R.string.lao_cash_not_recorded)
        LiteFnbOrdersHub.NO_CASH_TILL -> stringResource(R.string.lao_cash_till_required)
        else -> notice
    }
    Text(
        text,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Lao.Amber).padding(12.dp)
            .automationId("liteOrderNotice"),
        color = Lao.AmberInk,
        fontWeight = FontWeight.Bold,
    )
}

/** One order, with the actions its stage allows. */
@Composable
private fun OrderPage(hub: LiteFnbOrdersHub, order: LiteAppOrder, s: LiteOrdersState) {
    // Buttons are disabled only when this particular order is the hub's busy one.
    val stage = LiteFnbOrderLogic.stage(order)
    val busy = s.busyOrder == order.id
    // closeFor returns a distinct function object for each stage, and remembering it by hub keeps
    // the same object across recompositions.
    val close = remember(hub) { closeFor(stage, hub) }
    Page(LiteFnbOrderLogic.cardTitle(order.order), s.notice, close, "liteOrder-${order.id}") {
        Text(stringResource(stageLabel(stage)), color = Lao.Muted, modifier = Modifier.automationId("liteOrderStage"))
        // A new order gets the answer form; every later stage lists its lines and offers the next
        // action.
        if (stage == LiteStage.New) {
            AnswerBody(hub, order, busy)
        } else {
            order.order.items.forEach { line ->
                Text(LiteFnbOrderLogic.lineSummary(line), color = Lao.Ink)
            }
            StageActions(hub, order, stage, busy)
        }
        // This shows whether the chit for this order failed to print, using the hub's set of order
        // ids.
        if (order.id in s.failedChits) {
            Text(stringResource(R.string.lao_chit_not_printed), color = MaterialTheme.colorScheme.error)
        }
        // The slip button follows canPrintSlip and is disabled while busy; the receipt button is
        // hidden for new orders and does not check busy.
        if (hub.canPrintSlip) OutlinedButton(onClick = { hub.printSlip(order) }, enabled = !busy) { Text(stringResource(R.string.lao_print_slip)) }
        if (hub.canPrintReceipt && stage != LiteStage.New) {
            // The labels are resolved here because stringResource must run in composition and
            // cannot be called inside onClick.
            val labels = receiptLabels()
            OutlinedButton(onClick = { hub.printReceipt(order, labels) }, content = printReceiptText)
        }
        TextButton(onClick = hub::backToOrders) { Text(stringResource(R.string.lao_back_to_orders)) }
    }
}

/** Each line made or not, the ready-in time, then accept (or too busy). */
@Composable
private fun AnswerBody(hub: LiteFnbOrdersHub, order: LiteAppOrder, busy: Boolean) {
    // The answers are remembered per order id, so they reset when another order opens. A line with
    // no entry shows as Make, since that chip tests for not Cant.
    val answers = remember(order.id) { mutableStateMapOf<UUID, LineAnswer>() }
    // The default is the second entry, so READY_IN_CHOICES needs at least two values.
    var readyIn by remember(order.id) { mutableStateOf(LiteFnbOrderLogic.READY_IN_CHOICES[1]) }
    order.order.items.forEachIndexed { index, line ->
        val id = line.lineId
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(LiteFnbOrderLogic.lineSummary(line), Modifier.weight(1f), color = Lao.Ink)
            // Lines without a lineId get no chips and so never receive an answer.
            if (id != null) {
                FilterChip(
                    selected = answers[id] != LineAnswer.Cant,
                    onClick = { answers[id] = LineAnswer.Make },
                    label = { Text(LineAnswer.Make.name) },
                    modifier = Modifier.automationId("liteLineMake-$index"),
                )
                FilterChip(
                    selected = answers[id] == LineAnswer.Cant,
                    onClick = { answers[id] = LineAnswer.Cant },
                    label = { Text(LineAnswer.Cant.name) },
                    modifier = Modifier.padding(start = 6.dp).automationId("liteLineCant-$index"),
                )
            }
        }
    }
    Text(stringResource(R.string.lao_ready_in), fontWeight = FontWeight.Bold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        LiteFnbOrderLogic.READY_IN_CHOICES.forEach { minutes ->
            FilterChip(
                selected = readyIn == minutes,
                onClick = { readyIn = minutes },
                label = { Text("$minutes ${stringResource(R.string.lao_minutes)}") },
                modifier = Modifier.automationId("liteReadyIn-$minutes"),
            )
        }
    }
    // toMap passes a copy of the answers, holding only lines that were tapped; untouched lines are
    // absent and not sent as Make.
    Button(
        onClick = { hub.answer(order, answers.toMap(), readyIn) },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().automationId("liteOrderAccept"),
    ) { Text(stringResource(R.string.lao_accept), fontWeight = FontWeight.ExtraBold) }
    OutlinedButton(
        onClick = { hub.tooBusy(order) },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().automationId("liteOrderTooBusy"),
    ) { Text(stringResource(R.string.lao_too_busy)) }
}

/** The next step for an order already answered. */
@Composable
private fun StageActions(hub: LiteFnbOrdersHub, order: LiteAppOrder, stage: LiteStage, busy: Boolean) {
    // A local helper so every step button shares the busy gate, full width and bold label.
    @Composable
    fun action(label: Int, tag: String, onClick: () -> Unit) {
        Button(onClick = onClick, enabled = !busy, modifier = Modifier.fillMaxWidth().automationId(tag)) {
            Text(stringResource(label), fontWeight = FontWeight.Bold)
        }
    }
    // The payment buttons depend on the order, not on the stage, so they can sit above any stage's
    // action.
    if (LiteFnbOrderLogic.canPaymentReceived(order)) {
        Button(onClick = { hub.paymentReceived(order) }, enabled = !busy, modifier = Modifier.fillMaxWidth(), content = paymentReceivedText)
        OutlinedButton(onClick = { hub.notReceived(order) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.lao_not_received)) }
    }
    if (LiteFnbOrderLogic.canPaidSendToKitchen(order)) action(R.string.lao_paid_send, "liteOrderPaidSend") { hub.paidSendToKitchen(order) }
    when (stage) {
        LiteStage.Cooking -> action(R.string.lao_food_ready, "liteOrderFoodReady") { hub.foodReady(order) }
        LiteStage.Ready -> {
            // Dispatch and Complete both call handOver and differ only in label and test tag; None
            // adds no button.
            when (LiteFnbOrderLogic.handover(order)) {
                HandoverAction.Dispatch -> action(R.string.lao_handed_over, "liteOrderHandOver") { hub.handOver(order) }
                HandoverAction.Complete -> action(R.string.lao_complete, "liteOrderComplete") { hub.handOver(order) }
                HandoverAction.None -> Unit
            }
            // In Ready, Delivered sits beside handover when allowed, and No show is always
            // offered.
            if (LiteFnbOrderLogic.canMarkDelivered(order)) action(R.string.lao_delivered, "liteOrderDelivered") { hub.delivered(order) }
            OutlinedButton(onClick = { hub.noShow(order) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.lao_no_show)) }
        }
        else -> if (LiteFnbOrderLogic.canMarkDelivered(order)) action(R.string.lao_delivered, "liteOrderDelivered") { hub.delivered(order) }
    }
}

/** Today's app orders; a row opens its order. Pause and resume sit on top. */
@Composable
private fun OrdersPage(hub: LiteFnbOrdersHub, s: LiteOrdersState) {
    // The close lambda is remembered by hub so the page gets the same function object on each
    // recomposition.
    Page(stringResource(R.string.lao_todays_orders), s.notice, remember(hub) { { hub.closeList() } }, "liteOrdersList") {
        // The list page passes its own pause and resume function objects, separate from the ones
        // on the settings page.
        ShopLine(hub, s, remember(hub) { OnlineOrdersPagePauseHub(hub) }, remember(hub) { OnlineOrdersPageResumeHub(hub) })
        // An empty list shows a message; no rows follow it.
        if (s.orders.isEmpty()) Text(stringResource(R.string.lao_list_empty), color = Lao.Muted)
        s.orders.forEach { order ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
                    .clickable { hub.open(order.id) }.padding(12.dp).automationId("liteOrderRow-${order.id}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(LiteFnbOrderLogic.cardTitle(order.order), color = Lao.Ink, fontWeight = FontWeight.Bold)
                    Text(stringResource(stageLabel(LiteFnbOrderLogic.stage(order))), color = Lao.Muted)
                }
            }
        }
    }
}

/** Listening on or off, and the shop's pause. */
@Composable
private fun SettingsPage(hub: LiteFnbOrdersHub, s: LiteOrdersState) {
    // The notice slot prefers a shop error, then a listing error, then the hub's notice. Notice
    // shows the first two verbatim unless they match a known code.
    Page(stringResource(R.string.lao_title), s.shopError ?: s.listingError ?: s.notice, remember(hub) { { hub.closeSettings() } }, "liteOrdersSettings") {
        val setEnabled = remember(hub) { LiteOrdersSettingsPageSetEnabled(hub) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.lao_switch), fontWeight = FontWeight.Bold)
                Text(stringResource(if (s.enabled) R.string.lao_switch_on_sub else R.string.lao_switch_off_sub), color = Lao.Muted)
            }
            // The switch shows s.enabled and changes only when the hub's state comes back changed.
            Switch(checked = s.enabled, onCheckedChange = setEnabled, modifier = Modifier.automationId("liteOrdersEnabled"))
        }
        ShopLine(hub, s, remember(hub) { LiteOrdersSettingsPagePauseHub(hub) }, remember(hub) { LiteOrdersSettingsPageResumeHub(hub) })
        OutlinedButton(onClick = hub::openList, content = todaysOrdersText)
    }
}

/** Whether the shop takes orders, with the pause or resume it allows. */
@Composable
private fun ShopLine(hub: LiteFnbOrdersHub, s: LiteOrdersState, pause: () -> Unit, resume: () -> Unit) {
    // With no shop loaded, the line is left out entirely.
    val shop = s.shop ?: return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            stringResource(
                when {
                    // Taking orders comes first; otherwise a set pausedUntil means paused, and
                    // anything else reads as closed.
                    shop.takingOrders -> R.string.lao_shop_taking
                    shop.pausedUntil != null -> R.string.lao_shop_paused
                    else -> R.string.lao_shop_closed
                },
            ),
            Modifier.weight(1f),
            color = Lao.Ink,
        )
        // Resume is offered whenever the shop is not taking orders, closed as well as paused, and
        // both buttons wait on shopBusy.
        if (shop.takingOrders) TextButton(onClick = pause, enabled = !s.shopBusy) { Text(stringResource(R.string.lao_pause)) }
        else TextButton(onClick = resume, enabled = !s.shopBusy, content = resumeText)
    }
}

/** Each stage's page closes the order through its own function object. */
private fun closeFor(stage: LiteStage, hub: LiteFnbOrdersHub): () -> Unit = when (stage) {
    // The when has no else, so adding a LiteStage value stops this from compiling until it is
    // mapped here.
    LiteStage.New -> AnswerPageCloseHub(hub)
    LiteStage.WaitingForCustomer -> WaitingPageCloseHub(hub)
    LiteStage.AwaitingPayment -> CheckQrPageCloseHub(hub)
    LiteStage.Cooking -> CookingPageCloseHub(hub)
    LiteStage.Ready -> HandoverPageCloseHub(hub)
    LiteStage.Done -> DonePageCloseHub(hub)
    LiteStage.Closed -> ClosedPageCloseHub(hub)
}

/**
 * AwaitingPayment reuses lao_waiting_title rather than a lao_stage_ string.
 */
private fun stageLabel(stage: LiteStage): Int = when (stage) {
    LiteStage.New -> R.string.lao_stage_new
    LiteStage.WaitingForCustomer -> R.string.lao_stage_waiting
    LiteStage.AwaitingPayment -> R.string.lao_waiting_title
    LiteStage.Cooking -> R.string.lao_stage_cooking
    LiteStage.Ready -> R.string.lao_stage_ready
    LiteStage.Done -> R.string.lao_stage_done
    LiteStage.Closed -> R.string.lao_stage_closed
}

/** The words the app-order receipt prints. */
@Composable
private fun receiptLabels(): LiteOrderReceipt.Labels = LiteOrderReceipt.Labels(
    deliveryFee = stringResource(R.string.lao_receipt_delivery_fee),
    packagingFee = stringResource(R.string.lao_receipt_packaging_fee),
    credit = stringResource(R.string.lao_receipt_credit),
    payment = stringResource(R.string.lao_pay_paid),
)

/** A filled circle of [color] with [content] in its middle. */
@Composable
internal fun Disc(color: Color, size: Dp = 40.dp, content: @Composable () -> Unit) {
    // Clipping before background makes the fill round; the size defaults to 40 dp.
    Box(Modifier.size(size).clip(CircleShape).background(color), contentAlignment = Alignment.Center) { content() }
}
