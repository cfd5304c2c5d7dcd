/*
 * Renders one online order as an interactive detail view, either as a single scrolling column
 * (OnlineOrderDetail) or as a dialog holding a two-pane layout (OnlineOrderDialog, which shows
 * OnlineOrderTwoPane). Both layouts keep the same three pieces of local state per order: the
 * current Step, a free-text reason or note, and the chosen reject reason. Timeline taps go through
 * rememberTimelineStep, which either calls the view model or switches Step. StepContent then draws
 * the body for that step and StepButtons draws the actions that call the view model or move
 * between steps. The remaining composables (facts, lines, totals, banners, buttons and tone
 * colours) are shared building blocks that both layouts arrange differently.
 */
package com.garnevel.feature.onlineorders

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.fnbui.KhaiGoodwillControls
import com.garnevel.core.fnbui.KhaiOrderControls
import com.garnevel.core.fnbui.OnlineOrderContactChips
import com.garnevel.core.fnbui.OnlineOrderMapCard
import com.garnevel.core.fnbui.OnlineOrderPrintButton
import com.garnevel.core.fnbui.OnlineOrderTimelineBar
import com.garnevel.core.fnbui.OnlineOrderUndoStrip
import com.garnevel.core.fnbui.OnlineRejectReasonPicker
import com.garnevel.core.fnbui.R as FnbR
import com.garnevel.core.fnbui.R as FnbUiR
import com.garnevel.core.model.OnlineOrderTimeline
import com.garnevel.core.model.OrderLine
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.DiagnosticText
import com.garnevel.core.posui.automationId
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats times as 24-hour hours and minutes with a fixed locale; callers first convert to the
 * device's default zone, so 14:05 at offset +00:00 shows as "16:05" on a device at +02:00.
 */
private val ORDER_TIME = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)

/** Dialog showing the selected online order; shows nothing while no order is selected. */
@Composable
fun OnlineOrderDialog(
 model: OnlineOrdersViewModel,
 cashier: String,
 onDismiss: () -> Unit,
 onPrint: ((com.garnevel.core.model.OrderRequest) -> Unit)? = null,
) {
 // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
 // dialog reads the latest state only while it is visible.
 val state by model.state.collectAsStateWithLifecycle()
 // Returning here before Dialog is called means clearing the selection (as dismiss does) removes
 // the dialog on the next recomposition; no separate visibility flag exists.
 val selected = state.selected ?: return

 // Remembered per model and onDismiss so the same lambda instance goes to the Dialog and to the
 // pane's close button; the selection is cleared before the caller's onDismiss runs.
 val dismiss = remember(model, onDismiss) {
  {
    model.clearSelection()
    onDismiss()
  }
 }

 // With the platform default width turned off, the Surface sets its own size: 92% of the window
 // width, capped at 960dp, so an 800dp window gives 736dp and a 1200dp window gives 960dp.
 Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
  Surface(
   modifier = Modifier.widthIn(max = 960.dp).fillMaxWidth(0.92f)
    .heightIn(max = 760.dp).padding(vertical = 24.dp)
    .automationId("onlineDetail"),
   shape = RoundedCornerShape(24.dp),
   color = MaterialTheme.colorScheme.surface,
  ) {
   // Without an explicit print callback, fall back to the view model's print when printing is available.
   val printAction = onPrint ?: if (model.canPrint) {
    // An explicit onPrint always wins; when it is absent and the model cannot print, printAction
    // is null and OrderHeader draws no print button.
    remember(model) { { o: OrderRequest -> model.printSlip(o) } }
   } else null
   // dismiss is passed as the close action, so the pane's Close button both clears the selection
   // and calls onDismiss.
   OnlineOrderTwoPane(selected, state, model, cashier, dismiss, printAction)
  }
 }
}

@Composable
fun OnlineOrderDetail(
    order: OrderRequest,
    state: OnlineOrdersUiState,
    vm: OnlineOrdersViewModel,
    cashier: String,
    modifier: Modifier = Modifier,
    onClose: (() -> Unit)? = null,
    // Print action for this order. When null, falls back to `vm.printSlip`
    // if printing is enabled.
    onPrint: ((OrderRequest) -> Unit)? = null,
) {
    // Keyed on both id and status, so any status change (for example after accept succeeds)
    // rebuilds this state and drops the view back to Ladder, while message and rejectReason, keyed
    // on id only, survive.
    var step by remember(order.orderRequestId, order.status) { mutableStateOf(Step.Ladder) }
    var message by remember(order.orderRequestId) { mutableStateOf("") }
    // Reject reason chosen in the step content.
    var rejectReason by remember(order.orderRequestId) { mutableStateOf<OrderRejectReason?>(null) }
    // The returned handler can change step as well as call the view model, so it receives the
    // setter for the local step.
    val timelineStep = rememberTimelineStep(order, vm) { step = it }
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .automationId("onlineDetail"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Same print fallback as the dialog: the caller's onPrint first, then vm.printSlip only
        // when vm.canPrint, otherwise no print button.
        val print = onPrint ?: if (vm.canPrint) remember(vm) { { o: OrderRequest -> vm.printSlip(o) } } else null
        // This layout passes onClose through, so the header shows a close icon when the caller
        // supplies one.
        OrderHeader(order, onClose, print)
        StatusAndMessages(order, state, vm)
        // isOffTimeline is an extension declared inside OnlineOrderTimeline, hence the with-scope;
        // when it is true neither the timeline bar nor its taps appear.
        if (!with(OnlineOrderTimeline) { order.isOffTimeline }) {
            OnlineOrderTimelineBar(
                order = order,
                enabled = !state.busy,
                onStep = timelineStep,
            )
        }
        // canUndo is checked against OffsetDateTime.now() during composition, so its result
        // reflects the clock at the time this screen last recomposed.
        OnlineOrderUndoStrip(
            order = order,
            canUndo = with(OnlineOrderTimeline) { order.canUndo(OffsetDateTime.now()) },
            enabled = !state.busy,
            onUndo = remember(vm, order) { { vm.undo(order) } },
        )
        // Positional order is step, order, state, vm, text, text setter, step setter, reason,
        // reason setter; message serves both as the reject note and as the cancel reason.
        StepContent(
            step, order, state, vm, message, { message = it }, { step = it },
            rejectReason, { rejectReason = it },
        )
        OrderFacts(order)
        // Print card for this order.
        OnlinePrintCard(order, state, vm)
        // Customer contact chips.
        OnlineOrderContactChips(order)
        // Order map.
        OnlineOrderMapCard(order)
        // Payment panel, only for orders that show one.
        if (order.showsPaymentPanel) {
            // When this panel shows, OrderFacts drops its own payment row, so payment details
            // appear only once.
            OnlinePaymentPanel(order, busy = state.busy, cashier = cashier, vm = vm)
        }
        // KHAI order controls and goodwill credit.
        if (order.isKhaiDelivery) {
            // The client is remembered per view model so recomposition does not call
            // vm.khaiClient() again for these controls.
            val khai = remember(vm) { vm.khaiClient() }
            // Edits made in these controls report back through vm.answeredHere and accepting goes
            // through vm.accept, while the host's busy flag and error are passed in so the
            // controls can reflect them.
            KhaiOrderControls(
                request = order,
                client = khai,
                staff = cashier,
                search = vm.searchKhaiProducts,
                onChanged = remember(vm, order) { { vm.answeredHere(order) } },
                onAccept = remember(vm, order) { { vm.accept(order) } },
                hostBusy = state.busy,
                hostError = state.error,
                hostErrorCause = state.errorCause,
                acceptLabel = khaiAcceptText(order, vm.cashPickupAccept),
            )
            // refresh is a bound reference to vm.refresh, remembered per view model so the
            // goodwill controls see a stable lambda.
            KhaiGoodwillControls(
                order = order,
                client = remember(vm) { vm.khaiClient() },
                staff = cashier,
                refresh = remember(vm) { vm::refresh },
            )
        }
        // Order lines and totals come after all the step-specific panels in this single-column
        // layout.
        OrderLines(order.items)
        TotalCard(order)
        // Every action button below also takes !state.busy as its enabled flag, so while a request
        // runs the bar shows and taps are ignored.
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // message goes in as the raw note; StepButtons trims it and turns a blank note into null
        // before it reaches reject or cancel.
        StepButtons(
            step, order, state, vm,
            message, { step = it }, onClose,
            rejectReason, cashier,
        )
    }
}

// Two-pane order view: the timeline on top, the order details on the left
// and the step actions on the right.
@Composable
private fun OnlineOrderTwoPane(
    order: OrderRequest,
    state: OnlineOrdersUiState,
    vm: OnlineOrdersViewModel,
    cashier: String?,
    onClose: () -> Unit,
    onPrint: ((OrderRequest) -> Unit)?,
) {
    // State is held in MutableState holders rather than delegated vars so the remembered setter
    // lambdas below, keyed on the holder, keep writing to the current holder; keys match the
    // single-column layout, so a status change resets step to Ladder.
    val step = remember(order.orderRequestId, order.status) { mutableStateOf(Step.Ladder) }
    val text = remember(order.orderRequestId) { mutableStateOf("") }
    val reason = remember(order.orderRequestId) { mutableStateOf<OrderRejectReason?>(null) }
    // Because step is recreated when id or status changes, remember(step) also builds a fresh
    // setter at that point, pointing at the new holder.
    val timelineStep = rememberTimelineStep(order, vm, remember(step) { { s: Step -> step.value = s } })

    // The timeline spans the full width above both columns; the Row below splits the rest into
    // facts and decision.
    Column(Modifier.fillMaxWidth()) {
        // The timeline and undo strip only show while the order is on the timeline.
        if (!with(OnlineOrderTimeline) { order.isOffTimeline }) {
            // Padding leaves the bottom open so the timeline sits directly above the columns.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 16.dp, end = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OnlineOrderTimelineBar(
                    order = order,
                    enabled = !state.busy,
                    onStep = timelineStep,
                )
                OnlineOrderUndoStrip(
                    order = order,
                    canUndo = with(OnlineOrderTimeline) { order.canUndo(OffsetDateTime.now()) },
                    enabled = !state.busy,
                    onUndo = remember(vm, order) { { vm.undo(order) } },
                )
            }
        }
        // Of the width left after the 1dp divider, the facts column gets 1.45 / 2.45 ≈ 59% and the
        // decision column ≈ 41%.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // left column — the order's facts
            Column(
                Modifier
                    .weight(1.45f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Panel notices appear only in this two-pane layout, at the top of the facts
                // column with no extra side padding.
                OnlinePanelNotices(state, vm.panelActions(), horizontalPadding = 0.dp)
                // No close icon here; closing goes through the Close button in StepButtons or
                // through dismissing the dialog.
                OrderHeader(order, onClose = null, onPrint = onPrint)
                OrderFacts(order)
                OnlinePrintCard(order, state, vm)
                OnlineOrderContactChips(order)
                OnlineOrderMapCard(order)
                if (order.showsPaymentPanel) {
                    // cashier is nullable in this layout; orEmpty passes "" when no cashier name
                    // is known.
                    OnlinePaymentPanel(order, state.busy, cashier.orEmpty(), vm)
                }
                // Same Khai controls as the single-column layout, with the client remembered per
                // view model in each call site.
                if (order.isKhaiDelivery) {
                    KhaiOrderControls(
                        request = order,
                        client = remember(vm) { vm.khaiClient() },
                        staff = cashier.orEmpty(),
                        search = vm.searchKhaiProducts,
                        onChanged = remember(vm, order) { { vm.answeredHere(order) } },
                        onAccept = remember(vm, order) { { vm.accept(order) } },
                        hostBusy = state.busy,
                        hostError = state.error,
                        hostErrorCause = state.errorCause,
                        acceptLabel = khaiAcceptText(order, vm.cashPickupAccept),
                    )
                    // Goodwill credit controls share the cashier name and refresh through
                    // vm.refresh.
                    KhaiGoodwillControls(
                        order = order,
                        client = remember(vm) { vm.khaiClient() },
                        staff = cashier.orEmpty(),
                        refresh = remember(vm) { vm::refresh },
                    )
                }
                OrderLines(order.items)
            }

            // Thin vertical divider between the columns; padding is applied before width, so it is
            // inset 16dp from top and bottom.
            Box(
                Modifier
                    .fillMaxHeight()
                    .padding(vertical = 16.dp)
                    .width(1.dp)
                    .background(MaterialTheme.colorScheme.outlineVariant),
            )

            // right column — the decision
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Status chip and message banner head the decision column, directly above the step
                // body.
                StatusAndMessages(order, state, vm)

                // Setters are remembered per holder so StepContent receives stable lambdas across
                // recompositions.
                StepContent(
                    step = step.value,
                    request = order,
                    state = state,
                    model = vm,
                    reasonText = text.value,
                    onReasonText = remember(text) { { v: String -> text.value = v } },
                    onStep = remember(step) { { s: Step -> step.value = s } },
                    reason = reason.value,
                    onRejectCode = remember(reason) { { r: OrderRejectReason -> reason.value = r } },
                )

                // The total sits just above the buttons so the amount is visible when choosing an
                // action.
                TotalCard(order)

                if (state.busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }

                // text.value is the shared reason or note; StepButtons trims it before use.
                StepButtons(
                    step = step.value,
                    request = order,
                    state = state,
                    model = vm,
                    rejectNote = text.value,
                    onStep = remember(step) { { s: Step -> step.value = s } },
                    onClose = onClose,
                    rejectReason = reason.value,
                    cashierName = cashier.orEmpty(),
                )
            }
        }
    }
}

/**
 * Maps a timeline tap onto the status [to] to the matching action for [request].
 * A tap that should collect cash opens the handover step; a tap to OutForDelivery
 * either hands the order to the platform courier or opens the rider picker.
 */
@Composable
private fun rememberTimelineStep(
    request: OrderRequest,
    model: OnlineOrdersViewModel,
    onStep: (Step) -> Unit,
): (OrderRequestStatus) -> Unit {
    // The id keys the pending-rider flag so it belongs to one order only.
    val orderRequestId = request.orderRequestId
    // Set when an OutForDelivery tap had to advance to ReadyForPickup first; survives the status
    // change because it is keyed only on the id.
    var riderAfterReady by remember(orderRequestId) { mutableStateOf(false) }

    // Once an order advanced on the way to dispatch reaches ReadyForPickup,
    // open the rider picker.
    LaunchedEffect(request.status, riderAfterReady) {
        // The effect restarts whenever status or the flag changes. The parent's step state is
        // keyed on status, so it has already reset to Ladder during composition; the effect then
        // runs and switches to Rider. Clearing the flag first makes it fire only once.
        if (riderAfterReady && request.status == OrderRequestStatus.ReadyForPickup) {
            riderAfterReady = false
            onStep(Step.Rider)
        }
    }

    // Keyed on request, so each new order value builds a new handler that reads the current
    // status.
    val resolveStep = remember(request, onStep, model) {
        { to: OrderRequestStatus ->
            val atReady = request.status == OrderRequestStatus.ReadyForPickup
            // Branches are tested top to bottom. Example: a non-platform-courier order in
            // Preparing tapped to OutForDelivery skips the first four branches, sets the flag and
            // advances to ReadyForPickup; the effect above then opens the rider picker.
            when {
                // Checked first, so a cash-at-handover order opens the collection step even when
                // the tapped status is OutForDelivery.
                FullCashPickup.handoverInsteadOf(request, to) ->
                    onStep(Step.Handover)

                // Every target other than OutForDelivery advances directly to the tapped status.
                to != OrderRequestStatus.OutForDelivery ->
                    model.advance(request, to)

                // Already ready: hand the order straight to the platform courier.
                request.isPlatformCourier && atReady ->
                    model.handToPlatformCourier(request)

                // Not ready yet: advance to ReadyForPickup, then hand it to the courier.
                request.isPlatformCourier ->
                    model.advance(request, OrderRequestStatus.ReadyForPickup) {
                        model.handToPlatformCourier(request)
                    }

                // Own-rider orders already at ReadyForPickup open the picker without any status
                // change; dispatch happens when a rider is chosen.
                atReady ->
                    onStep(Step.Rider)

                // Advance to ReadyForPickup and open the rider picker once it arrives.
                else -> {
                    // The flag is set before advance is called so that it is already true when the
                    // status change recomposes.
                    riderAfterReady = true
                    model.advance(request, OrderRequestStatus.ReadyForPickup)
                }
            }
        }
    }
    // Callers hand this to OnlineOrderTimelineBar as onStep.
    return resolveStep
}

/**
 * Status chip, then the error or notice banner. Tapping the banner clears it.
 */
@Composable
private fun StatusAndMessages(
    request: OrderRequest,
    state: OnlineOrdersUiState,
    model: OnlineOrdersViewModel,
) {
    // Heads the status area in both layouts.
    SectionLabel(stringResource(R.string.onl_status))
    // When the order waits for the customer, the chip shows that label instead of the status name.
    OnlineOrderStatusChip(
        request.status,
        waitingForCustomer = request.waitingForCustomer,
    )
    // An error takes precedence over a notice.
    if (state.error.isBlank() && state.errorCause == null) {
        // The error branch runs when either the error text is non-blank or a cause exists, so a
        // cause with blank text still shows the error banner; a notice shows only when neither is
        // present.
        if (state.notice.isNotBlank()) {
            // Tapping either banner calls dismissMessages, which is the only way it is cleared
            // from here.
            Banner(state.notice, Tone.Success, "onlineNotice", onDismiss = model::dismissMessages)
        }
    } else {
        Banner(
            state.error,
            Tone.Error,
            "onlineError",
            state.errorCause,
            onDismiss = model::dismissMessages
        )
    }
}

/**
 * The body shown for the current [step].
 */
@Composable
private fun StepContent(
    step: Step,
    request: OrderRequest,
    state: OnlineOrdersUiState,
    model: OnlineOrdersViewModel,
    reasonText: String,
    onReasonText: (String) -> Unit,
    onStep: (Step) -> Unit,
    reason: OrderRejectReason?,
    onRejectCode: (OrderRejectReason) -> Unit,
) {
    // Ladder draws no body: its actions live entirely in StepButtons.
    when (step) {
        Step.Ladder -> Unit
        // Shown before accepting an order that still awaits a payment check; the matching buttons
        // let the cashier accept anyway or go back.
        Step.AcceptUnpaid -> Banner(
            stringResource(R.string.onl_accept_unpaid_body),
            Tone.Warning,
            tag = "onlineAcceptUnpaid"
        )
        Step.Reject -> {
            SectionLabel(stringResource(R.string.onl_reject_headline))
            // The picker writes the reason and note upward; StepButtons refuses to reject until a
            // reason is set.
            OnlineRejectReasonPicker(
                selected = reason,
                onSelect = onRejectCode,
                note = reasonText,
                onNote = onReasonText,
            )
        }

        Step.Cancel -> {
            SectionLabel(stringResource(R.string.onl_cancel_headline))
            // Shares reasonText with the reject note, so text typed on the reject step carries
            // over to the cancel step for the same order.
            OutlinedTextField(
                value = reasonText,
                onValueChange = onReasonText,
                modifier = Modifier.fillMaxWidth().automationId("onlineReason"),
                label = { Text(stringResource(R.string.onl_cancel_reason)) },
                singleLine = true,
            )
        }

        Step.Rider -> {
            // riders come from view model state; enabled follows the busy flag like the other
            // actions.
            val riders = state.riders
            val enabled = !state.busy
            // Picking a rider returns to Ladder before dispatching, so the view leaves the picker
            // even before the dispatch result arrives.
            val onRider = remember(model, request, onStep) {
                { rider: OnlineRider ->
                    onStep(Step.Ladder)
                    model.dispatchWithRider(request, rider)
                }
            }
            // Reload only when no riders are loaded.
            val onReload = remember(model, state) {
                {
                    // Keyed on state, so the check reads the current list; a reload is asked only
                    // when no riders are loaded.
                    if (state.riders.isEmpty()) model.reloadRiders()
                }
            }
            // RiderPicker calls onReload once each time it enters composition.
            RiderPicker(riders, enabled, onRider, onReload)
        }

        Step.Handover -> {
            // The collection body; its confirm button is drawn by StepButtons.
            CashPickupCollect(request)
        }

        Step.NoShow -> {
            // A missing order number is passed as "" to the title format.
            SectionLabel(stringResource(FnbR.string.lao_no_show_title, request.orderNo ?: ""))
            Banner(
                stringResource(
                    FnbR.string.lao_no_show_body,
                    FullCashPickup.firstName(request)
                ), Tone.Warning, tag = "onlineNoShowBody"
            )
        }
    }
}

// Draws the action buttons for an online order, chosen by the current step.
@Composable
private fun StepButtons(
    step: Step,
    request: OrderRequest,
    state: OnlineOrdersUiState,
    model: OnlineOrdersViewModel,
    rejectNote: String,
    onStep: (Step) -> Unit,
    onClose: (() -> Unit)?,
    rejectReason: OrderRejectReason?,
    cashierName: String,
) {
    // Trims the typed note and turns blank into null: "  late  " becomes "late", "   " becomes
    // null.
    val rejectNoteTrimmed = rejectNote.trim().ifEmpty { null }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The same error also shows in the banner from StatusAndMessages; here it sits next to the
        // buttons that caused it.
        val custError = state.error
        if (custError.isNotBlank() || state.errorCause != null) {
            // Show the diagnostic view when a cause exists, otherwise just the message.
            if (state.errorCause != null) {
                // With a cause the diagnostic view shows the failure details; otherwise plain
                // error-coloured text is used.
                DiagnosticText(
                    state.error,
                    Modifier.automationId("onlineActionError"),
                    color = MaterialTheme.colorScheme.error,
                    cause = state.errorCause,
                )
            } else {
                Text(
                    state.error,
                    modifier = Modifier.automationId("onlineActionError"),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }
        }

        // Each step draws its own button set; most include a Back that returns to Ladder without
        // clearing the note or reason.
        when (step) {
            Step.Ladder -> {
                // Pending orders get accept (and reject when not Khai delivery); other statuses
                // outside OnlineOrderGroups.TERMINAL get cancel; terminal orders get neither.
                if (request.status == OrderRequestStatus.Pending) {
                    // The label resource is picked by FullCashPickup.acceptLabel from the model's
                    // cash-pickup setting and the order, with onl_accept passed in as well.
                    PrimaryButton(
                        stringResource(FullCashPickup.acceptLabel(model.cashPickupAccept, request, R.string.onl_accept)),
                        !state.busy,
                        {
                            // An order awaiting a payment check goes through the warning step first.
                            if (request.awaitsPaymentCheck) onStep(Step.AcceptUnpaid) else model.accept(request)
                        },
                        "btnOnlineAccept",
                    )
                    // Khai delivery orders get no reject button here.
                    if (!request.isKhaiDelivery) {
                        DangerButton(
                            stringResource(R.string.onl_reject),
                            !state.busy,
                            { onStep(Step.Reject) },
                            "btnOnlineReject",
                        )
                    }
                } else if (request.status !in OnlineOrderGroups.TERMINAL) {
                    // Shown for accepted but unfinished orders; it only opens the Cancel step, and
                    // confirmation happens there.
                    DangerButton(
                        stringResource(R.string.onl_cancel),
                        !state.busy,
                        { onStep(Step.Cancel) },
                        "btnOnlineCancel",
                    )
                }
                // For cash-at-handover orders at ReadyForPickup this opens the collection step;
                // the same step can also be reached from a timeline tap.
                if (FullCashPickup.collectsAtHandover(request) && request.status == OrderRequestStatus.ReadyForPickup) {
                    PrimaryButton(
                        stringResource(FnbUiR.string.lao_paid_collected),
                        !state.busy,
                        { onStep(Step.Handover) },
                        "btnOnlineToHandover",
                    )
                }
                // The no-show button depends only on collectsAtHandover, not on status, so it
                // shows for such orders at any status on the ladder.
                if (FullCashPickup.collectsAtHandover(request)) {
                    SecondaryButton(
                        stringResource(FnbUiR.string.lao_did_not_come, FullCashPickup.firstName(request)),
                        { onStep(Step.NoShow) },
                        "btnOnlineNoShow",
                        !state.busy,
                    )
                }
                // Only callers that pass onClose get a close button; the dialog passes its dismiss
                // here.
                onClose?.let {
                    SecondaryButton(
                        stringResource(R.string.onl_close),
                        it,
                        "btnOnlineClose",
                    )
                }
            }
            Step.AcceptUnpaid -> {
                // Accepts without the payment check; Back returns to Ladder without calling the
                // view model.
                PrimaryButton(
                    stringResource(R.string.onl_accept_anyway),
                    !state.busy,
                    { model.accept(request) },
                    "btnOnlineAcceptUnpaid",
                )
                SecondaryButton(
                    stringResource(R.string.onl_back),
                    { onStep(Step.Ladder) },
                    "btnOnlineBack",
                )
            }
            Step.Reject -> {
                // Set when confirm is tapped without a reason; reset per order and per reason.
                var rejectArmed by remember(request.orderRequestId, rejectReason) {
                    // Starts false each time the order or the chosen reason changes.
                    mutableStateOf(false)
                }
                // The hint shows while no reason is chosen and turns bold and error-coloured once
                // confirm was tapped without one.
                if (rejectReason == null) {
                    Text(
                        stringResource(R.string.onl_full_pick_reason),
                        color = if (rejectArmed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        fontWeight = if (rejectArmed) FontWeight.Bold else FontWeight.SemiBold,
                    )
                }
                DangerButton(
                    stringResource(R.string.onl_reject_confirm),
                    !state.busy,
                    {
                        // Without a reason the tap only arms the hint; with one it rejects with
                        // the trimmed note, which may be null.
                        if (rejectReason == null) {
                            rejectArmed = true
                        } else {
                            model.reject(request, rejectReason, rejectNoteTrimmed)
                        }
                    },
                    "btnOnlineRejectConfirm",
                    true,
                )
                SecondaryButton(
                    stringResource(R.string.onl_back),
                    { onStep(Step.Ladder) },
                    "btnOnlineBack",
                )
            }
            Step.Cancel -> {
                // Cancel does not require a reason; a blank field sends null.
                DangerButton(
                    stringResource(R.string.onl_cancel),
                    !state.busy,
                    { model.cancel(request, rejectNoteTrimmed) },
                    "btnOnlineCancelConfirm",
                    true,
                )
                SecondaryButton(
                    stringResource(R.string.onl_back),
                    { onStep(Step.Ladder) },
                    "btnOnlineBack",
                )
            }
            Step.Rider -> {
                // The rider list itself is in StepContent; the only button here returns to Ladder.
                SecondaryButton(
                    stringResource(R.string.onl_back),
                    { onStep(Step.Ladder) },
                    "btnOnlineBack",
                )
            }
            Step.Handover -> {
                // Records the cash as collected under cashierName, which is "" in the two-pane
                // layout when no cashier is known.
                PrimaryButton(
                    stringResource(FnbUiR.string.lao_paid_collected),
                    !state.busy,
                    { model.paidCollected(request, cashierName) },
                    "btnOnlinePaidCollected",
                )
                SecondaryButton(
                    stringResource(FnbUiR.string.lao_did_not_come, FullCashPickup.firstName(request)),
                    { onStep(Step.NoShow) },
                    "btnOnlineNoShow",
                    !state.busy,
                )
                SecondaryButton(
                    stringResource(R.string.onl_back),
                    { onStep(Step.Ladder) },
                    "btnOnlineBack",
                )
            }
            Step.NoShow -> {
                // Confirms the no-show through the model; the keep button returns to Ladder and
                // leaves the order unchanged.
                DangerButton(
                    stringResource(FnbUiR.string.lao_no_show_yes),
                    !state.busy,
                    { model.noShow(request) },
                    "btnOnlineNoShowYes",
                    true,
                )
                SecondaryButton(
                    stringResource(FnbUiR.string.lao_no_show_keep),
                    { onStep(Step.Ladder) },
                    "btnOnlineNoShowKeep",
                )
            }
        }
    }
}


@Composable
fun OnlineOrderStatusChip(
    status: OrderRequestStatus,
    modifier: Modifier = Modifier,
    waitingForCustomer: Boolean = false,
) {
    // One tone yields both colours, so chip background and text always come from the same pair.
    val (bg, fg) = statusTone(status).let {
        it.container() to it.content()
    }
    Surface(modifier, shape = RoundedCornerShape(10.dp), color = bg, contentColor = fg) {
        Text(
            stringResource(
                if (waitingForCustomer) {
                    // waitingForCustomer replaces the status label entirely; the colours still
                    // follow the status.
                    com.garnevel.core.fnbui.R.string.kd_waiting_for_customer
                } else {
                    onlineOrderStatusLabel(status)
                }
            ),
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
        )
    }
}

@Composable
private fun OrderHeader(request: OrderRequest, onClose: (() -> Unit)?,
    onPrint: ((OrderRequest) -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    // Mode text depends only on isDelivery.
    val mode = stringResource(if (request.isDelivery) R.string.onl_delivery else R.string.onl_pickup)
    // The onl_joined format is applied twice: first to channel and mode, then to that result and
    // the order time.
    val channel = stringResource(R.string.onl_joined, onlineChannelLabel(request), mode)
    // With no orderMade time the line is just channel and mode.
    val joined = request.orderMade
        ?.atZoneSameInstant(ZoneId.systemDefault())?.format(ORDER_TIME)
        ?.let { stringResource(R.string.onl_joined, channel, it) } ?: channel
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Upper-cased with Locale.ROOT so the result does not depend on device language; red
            // while the order is Pending, primary otherwise.
            Text(
                joined.uppercase(Locale.ROOT),
                color = if (request.status == OrderRequestStatus.Pending) scheme.error else scheme.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 0.8.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                onlineOrderHeadline(request),
                modifier = Modifier.automationId("onlineHeadline"),
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 30.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Print is offered only when a print action was resolved by the caller.
        if (onPrint != null) {
            OnlineOrderPrintButton(onPrint = { onPrint(request) })
        }
        if (onClose != null) {
            IconButton(onClick = onClose,
                modifier = Modifier.automationId("btnOnlinePaneClose")) {
                // The close icon's content description comes from the a11y_close resource.
                Icon(Icons.Filled.Close, contentDescription = LocalContext.current.getString(R.string.a11y_close), tint = scheme.onSurface,
                    modifier = Modifier.size(24.dp))
            }
        }
    }
}

// Reject flow of the step buttons: without a reason, ask for one first.
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun rejectOrAsk(
  reason: OrderRejectReason?,
  model: OnlineOrdersViewModel,
  request: OrderRequest,
  note: String?,
  rejectReasonPrompt: MutableState<Boolean>,
) {
  if (reason == null) writeFlag(rejectReasonPrompt, true)
  else model.reject(request, reason, note)
}


// Lists the non-blank details of an online order as label and value rows inside a bordered surface.
@Composable
fun OrderFacts(order: OrderRequest) {
    // True only when the external id, table number and order number are all null or blank; then
    // the customer name row is dropped too.
    val idsUnknown = order.externalOrderId.isNullOrBlank() &&
        order.tableNumber.isNullOrBlank() &&
        order.orderNo.isNullOrBlank()
    // Cash-pickup orders that pay on collection show the pay-at-pickup text; others show the
    // online payment method.
    val paymentText = if (FullCashPickup.showsPayAtPickup(order)) payAtPickupText(order) else onlinePaymentMethodText(order)
    // listOfNotNull drops rows disabled by takeIf or takeUnless, and the filter drops rows whose
    // value is blank. Example: a pickup order with only a phone and an order number keeps just
    // those two rows, since the address row is removed for non-delivery orders.
    val facts = listOfNotNull(
        // Hidden when the order has no other identifier.
        (R.string.onl_customer to order.customerName).takeUnless { idsUnknown },
        R.string.onl_phone to order.customerPhone,
        // Shown only for delivery orders.
        (R.string.onl_address to order.deliveryAddressText).takeIf { order.isDelivery },
        R.string.onl_notes to (order.specialRequest ?: ""),
        R.string.onl_order_no to (order.orderNo ?: ""),
        R.string.onl_wanted to (order.scheduledPickup?.atZoneSameInstant(ZoneId.systemDefault())?.format(ORDER_TIME) ?: ""),
        // Hidden when the payment panel is shown.
        (R.string.onl_payment to paymentText).takeUnless { order.showsPaymentPanel },
        R.string.onl_rider to (order.driverName ?: ""),
        R.string.onl_reason to (order.resolutionReason ?: ""),
    ).filter { it.second.isNotBlank() }
    // If every row was dropped, no card is drawn at all.
    if (facts.isEmpty()) return
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth().automationId("onlineFacts"),
        shape = RoundedCornerShape(16.dp),
        color = colors.surfaceContainerLow,
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Labels take 34% and values 66% of each row's width.
            facts.forEach { (label, value) ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Text(stringResource(label), modifier = Modifier.weight(0.34f), color = colors.onSurfaceVariant, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(value, modifier = Modifier.weight(0.66f), fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
                }
            }
        }
    }
}

@Composable
fun OrderLines(lines: List<OrderLine>) {
    // No header or rows for an empty order.
    if (lines.isEmpty()) return
    val colors = MaterialTheme.colorScheme
    SectionLabel(stringResource(R.string.onl_items))
    Column {
        // Dividers go only between rows, never above the first.
        lines.forEachIndexed { index, line ->
            if (index > 0) {
                HorizontalDivider(color = colors.outlineVariant)
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // stripTrailingZeros then toPlainString: 2.000 becomes "2", 1.50 becomes "1.5",
                // and 10 (which strips to 1E+1) still prints as "10".
                Text(
                    text = stringResource(R.string.onl_qty, line.quantity.stripTrailingZeros().toPlainString()),
                    modifier = Modifier.widthIn(min = 44.dp),
                    color = colors.primary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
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
                    // Notes show only when present and non-blank.
                    line.notes?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            text = it,
                            color = colors.onSurfaceVariant,
                            fontSize = 14.sp,
                            lineHeight = 19.sp,
                        )
                    }
                }
                // Each line shows its after-tax subtotal on one line.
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
fun TotalCard(
    request: OrderRequest,
) {
    val scheme = MaterialTheme.colorScheme
    // A null charge or discount means that row is not drawn.
    val charge: BigDecimal? = OnlineOrderTotals.charge(request)
    val discount: BigDecimal? = OnlineOrderTotals.discount(request)

    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Top section: credit applied + price lines, shown only when there is something besides the total.
        if (charge != null || discount != null || request.creditApplied.signum() > 0) {
            // The breakdown appears only when there is a charge, a discount or a positive applied
            // credit; the credit row itself needs signum() > 0, so zero or negative credit is
            // hidden.
            if (request.creditApplied.signum() > 0) {
                SummaryRow(
                    stringResource(com.garnevel.core.fnbui.R.string.kd_khaidelivery_credit),
                    "-${moneyText(request.creditApplied)}",
                )
            }
            // The items subtotal always shows once the breakdown is visible.
            SummaryRow(
                stringResource(R.string.onl_items),
                moneyText(OnlineOrderTotals.items(request)),
            )
            charge?.let {
                // The charge label resource depends on the order.
                SummaryRow(stringResource(chargeLabel(request)), moneyText(it))
            }
            discount?.let {
                // Discounts are shown with a leading minus, like credit.
                SummaryRow(
                    stringResource(R.string.onl_discount),
                    "-${moneyText(it)}",
                )
            }
            HorizontalDivider(color = scheme.outlineVariant)
        }

        // Bottom section: total (always shown).
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.onl_total),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.ExtraBold,
                fontSize = 17.sp,
            )
            // The total always shows and is computed by OnlineOrderTotals, not summed from the
            // rows above.
            Text(
                moneyText(OnlineOrderTotals.total(request)),
                modifier = Modifier.automationId("onlineTotal"),
                fontWeight = FontWeight.ExtraBold,
                fontSize = 24.sp,
                color = scheme.primary,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun SummaryRow(label: String, value: String) {
    // Label takes the free width; the value stays on one line at the right.
    Row(verticalAlignment = Alignment.Top) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1)
    }
}

/** "Pick rider" section: a list of riders to choose from; calls [onOpen] once when first shown. */
@Composable
private fun RiderPicker(
    riders: List<OnlineRider>,
    enabled: Boolean,
    onPick: (OnlineRider) -> Unit,
    onOpen: () -> Unit,
) {
    // LaunchedEffect(Unit) runs once each time the picker enters composition, so leaving the Rider
    // step and returning runs onOpen again.
    LaunchedEffect(Unit) { onOpen() }
    SectionLabel(stringResource(R.string.onl_pick_rider))
    // With no riders only a message shows; the caller's reload runs only in that case.
    if (riders.isEmpty()) {
        Text(stringResource(R.string.onl_no_riders), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, lineHeight = 20.sp)
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each rider is one tappable row tagged with its riderId; taps are ignored while
            // disabled.
            riders.forEach { rider ->
                Surface(
                    onClick = { onPick(rider) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).automationId("riderRow-${rider.riderId}"),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.7f)),
                    enabled = enabled,
                ) {
                    Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.Center) {
                        Text(rider.name, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The phone line shows only when a non-blank number exists.
                        rider.telephone?.takeIf { it.isNotBlank() }?.let {
                            Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Used as an expression with no else, so the compiler demands a branch for every status; for
 * example FeeChangeAwaitingCustomer maps to Warning, the same tone as Pending.
 */
fun statusTone(status: OrderRequestStatus): Tone = when (status) {
    OrderRequestStatus.Pending, OrderRequestStatus.FeeChangeAwaitingCustomer -> Tone.Warning
    OrderRequestStatus.Accepted, OrderRequestStatus.Preparing -> Tone.Info
    OrderRequestStatus.ReadyForPickup, OrderRequestStatus.OutForDelivery -> Tone.Success
    OrderRequestStatus.Delivered, OrderRequestStatus.Completed -> Tone.Quiet
    OrderRequestStatus.Rejected, OrderRequestStatus.Cancelled -> Tone.Error
}

@Composable
fun Tone.container(): Color = when (this) {
    Tone.Warning -> Color(0xFFFFE6B0)
    Tone.Info -> Color(0xFFDCE7FF)
    Tone.Success -> Color(0xFFD3F1DC)
    Tone.Error -> MaterialTheme.colorScheme.errorContainer
    Tone.Quiet -> MaterialTheme.colorScheme.surfaceVariant
}

@Composable
fun Tone.content(): Color = when (this) {
    Tone.Warning -> Color(0xFF5A3A00)
    Tone.Info -> Color(0xFF0D3880)
    Tone.Success -> Color(0xFF0C5528)
    Tone.Error -> MaterialTheme.colorScheme.onErrorContainer
    Tone.Quiet -> MaterialTheme.colorScheme.onSurfaceVariant
}

@Composable
fun SectionLabel(text: String) {
    // Kotlin's uppercase() is locale-invariant, so labels upper-case the same on every device.
    Text(
        text.uppercase(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.9.sp,
    )
}

@Composable
fun Banner(text: String, tone: Tone, tag: String, onDismiss: (() -> Unit)? = null) {
    // Forwards with no failure, giving the plain-text form.
    Banner(text, tone, tag, null, onDismiss)
}

@Composable
fun Banner(text: String, tone: Tone, tag: String, failure: Throwable?, onDismiss: (() -> Unit)? = null) {
    // The surface is clickable only when a dismiss handler exists; otherwise taps do nothing.
    val dismissible = onDismiss != null
    Surface(
        onClick = { onDismiss?.invoke() },
        enabled = dismissible,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = tone.container(),
        contentColor = tone.content(),
    ) {
        // With a failure the diagnostic view shows the text with the failure details, tagged with
        // the same automation id.
        if (failure != null) {
            // Shows the text together with details of the failure
            DiagnosticText(
                text,
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp).automationId(tag),
                color = tone.content(),
                cause = failure,
            )
        } else {
            Text(
                text,
                fontWeight = FontWeight.Bold, fontSize = 14.sp, lineHeight = 19.sp,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp).automationId(tag),
            )
        }
    }
}

@Composable
fun PrimaryButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String,
    height: Dp = 60.dp,
) {
    val scheme = MaterialTheme.colorScheme
    // Disabled primary buttons switch to surfaceVariant colours rather than fading; minimum height
    // defaults to 60dp.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = if (enabled) scheme.primary else scheme.surfaceVariant,
        contentColor = if (enabled) scheme.onPrimary else scheme.onSurfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = height)
            .automationId(tag),
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(horizontal = 18.dp)) {
            Text(
                label,
                fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}

@Composable
fun SecondaryButton(label: String, onClick: () -> Unit, tag: String, enabled: Boolean = true) {
    val scheme = MaterialTheme.colorScheme
    // Secondary buttons keep the surface colour and border when disabled; only the text dims.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        color = scheme.surface,
        contentColor = if (enabled) scheme.onSurface else scheme.onSurfaceVariant,
        border = BorderStroke(1.dp, scheme.outline.copy(alpha = 0.7f)),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .automationId(tag),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(label, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Button content for the online order detail screen, and small state helpers
// used by the detail and two-pane layouts.

// Centered, bold label shown inside the secondary button.
@Composable
private fun SecondaryButtonLabel(label: String) {
    Box(
        modifier = Modifier.padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}

@Composable
private fun DangerButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    tag: String,
    filled: Boolean = false,
) {
    // Example: filled and enabled uses error background with onError text and no border; outlined
    // and disabled uses surface with a faint outline and onSurfaceVariant text.
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(14.dp)
    // Filled buttons use the error color as background; outlined ones keep the surface and draw a border.
    val container =
        if (!filled) colors.surface else if (enabled) colors.error else colors.surfaceVariant
    val content =
        if (!enabled) colors.onSurfaceVariant else if (filled) colors.onError else colors.error
    val border =
        if (filled) {
            null
        } else {
            BorderStroke(1.dp, if (enabled) colors.error else colors.outline.copy(alpha = 0.7f))
        }

    // Filled buttons are 60dp minimum like PrimaryButton; outlined ones are 52dp like
    // SecondaryButton.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = shape,
        color = container,
        contentColor = content,
        border = border,
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = if (filled) 60.dp else 52.dp)
                .automationId(tag),
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                fontWeight = FontWeight.ExtraBold,
                fontSize = if (filled) 17.sp else 15.sp,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}

private fun State<OnlineOrdersUiState>.currentDialogState(): OnlineOrdersUiState = value

private fun MutableState<Step>.setDetailStep(step: Step) {
    this.value = step
}

private fun MutableState<String>.setDetailText(value: String) {
    this.value = value
}

private fun MutableState<OrderRejectReason>.setDetailRejectReason(value: OrderRejectReason) {
    this.value = value
}

private fun MutableState<Step>.setTwoPaneStep(step: Step) {
    this.value = step
}

private fun MutableState<String>.setTwoPaneText(value: String) {
    this.value = value
}

private fun MutableState<OrderRejectReason>.setTwoPaneRejectReason(value: OrderRejectReason) {
    this.value = value
}
