package com.garnevel.feature.onlineorders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnevel.core.fnbui.KhaiOrderControls
import com.garnevel.core.fnbui.KhaiGoodwillControls
import com.garnevel.core.fnbui.OnlineOrderContactChips
import com.garnevel.core.fnbui.OnlineOrderMapCard
import com.garnevel.core.fnbui.OnlineOrderTimelineBar
import com.garnevel.core.fnbui.OnlineOrderUndoStrip
import com.garnevel.core.model.OnlineOrderTimeline
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import java.time.OffsetDateTime

// Two-pane order view: the timeline on top, the order details on the left
// and the step actions on the right.
@Composable
private fun OnlineOrderTwoPane(
    order: OrderRequest,
    state: OnlineOrdersUiState,
    vm: OnlineOrdersViewModel,
    cashier: String?,
    onClose: () -> Unit,
    onPrint: (OrderRequest) -> Unit,
) {
    // Step resets to Ladder whenever the order or its status changes; text and reason are keyed on
    // the id only, so typed text and a picked reason survive a status change.
    val step = remember(order.orderRequestId, order.status) { mutableStateOf(Step.Ladder) }
    val text = remember(order.orderRequestId) { mutableStateOf("") }
    val reason = remember(order.orderRequestId) { mutableStateOf<OrderRejectReason?>(null) }
    // The timeline bar gets the same step setter as the right column, so picking a step there
    // switches the step content and buttons too.
    val timelineStep = rememberTimelineStep(order, vm, remember(step) { { s: Step -> step.value = s } })

    Column(Modifier.fillMaxWidth()) {
        // The timeline and undo strip only show while the order is on the timeline.
        if (!OnlineOrderTimeline.isOffTimeline(order)) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 16.dp, end = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Steps can't be picked while a call is in flight, so a second change doesn't
                // start mid-request.
                OnlineOrderTimelineBar(
                    order = order,
                    clickable = !state.busy,
                    onStepPicked = timelineStep,
                )
                // canUndo is computed from the clock at composition time, so it changes only when
                // this pane recomposes, not when the undo window passes.
                OnlineOrderUndoStrip(
                    order = order,
                    canUndo = OnlineOrderTimeline.canUndo(order, OffsetDateTime.now()),
                    enabled = !state.busy,
                    onUndo = remember(vm, order) { { vm.undo(order) } },
                )
            }
        }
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
                // Horizontal padding is zero because the column already pads 24dp.
                OnlinePanelNotices(state, vm.panelActions(), horizontalPadding = 0.dp)
                OrderHeader(order, onCopy = null, onPrint = onPrint)
                OrderFacts(order)
                OnlinePrintCard(order, state, vm)
                OnlineOrderContactChips(order)
                OnlineOrderMapCard(order)
                if (order.showsPaymentPanel) {
                    OnlinePaymentPanel(order, state.busy, cashier, vm)
                }
                if (order.isKhaiDelivery) {
                    KhaiOrderControls(
                        order = order,
                        client = remember(vm) { vm.khaiClient() },
                        cashierName = cashier,
                        searchProducts = vm.searchKhaiProducts,
                        onAnswered = remember(vm, order) { { vm.answeredHere(order) } },
                        onAccept = remember(vm, order) { { vm.accept(order) } },
                        busy = state.busy,
                        error = state.error,
                        errorCause = state.errorCause,
                        acceptLabel = khaiAcceptText(order, vm.cashPickupAccept),
                    )
                    KhaiGoodwillControls(
                        order = order,
                        client = remember(vm) { vm.khaiClient() },
                        cashierName = cashier,
                        onIssued = remember(vm) { vm::refresh },
                    )
                }
                OrderLines(order.items)
            }

            // The 1dp divider is inset 16dp top and bottom so it doesn't touch the pane edges.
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
                StatusAndMessages(order, state, vm)

                StepContent(
                    step = step.value,
                    order = order,
                    ui = state,
                    vm = vm,
                    text = text.value,
                    onTextChange = remember(text) { { v: String -> text.value = v } },
                    onStepChange = remember(step) { { s: Step -> step.value = s } },
                    reason = reason.value,
                    onReasonChange = remember(reason) { { r: OrderRejectReason -> reason.value = r } },
                )

                TotalCard(order)

                // The bar sits above the buttons so the pending state shows next to the action
                // that started it.
                if (state.busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }

                StepButtons(
                    step = step.value,
                    order = order,
                    ui = state,
                    vm = vm,
                    text = text.value,
                    onStepChange = remember(step) { { s: Step -> step.value = s } },
                    onClose = onClose,
                    reason = reason.value,
                    cashierName = cashier,
                )
            }
        }
    }
}
