package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garnevel.core.fnbui.KhaiGoodwillControls
import com.garnevel.core.fnbui.KhaiOrderControls
import com.garnevel.core.fnbui.OnlineOrderContactChips
import com.garnevel.core.fnbui.OnlineOrderMapCard
import com.garnevel.core.fnbui.OnlineOrderTimelineBar
import com.garnevel.core.fnbui.OnlineOrderUndoStrip
import com.garnevel.core.model.OnlineOrderTimeline
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.posui.automationId
import java.time.OffsetDateTime

/**
 * Scrollable detail view for one online order. Controls are non-interactive while state.busy is
 * true, and a progress bar shows during that time.
 */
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
    // Keyed on order id and status, so the step returns to Step.Ladder whenever another order is
    // shown or this order's status changes.
    var step by remember(order.orderRequestId, order.status) { mutableStateOf(Step.Ladder) }
    // Keyed only on the order id, so a typed message survives a status change but is cleared when
    // another order is opened.
    var message by remember(order.orderRequestId) { mutableStateOf("") }
    // Reject reason chosen in the step content.
    var rejectReason by remember(order.orderRequestId) { mutableStateOf<OrderRejectReason?>(null) }
    val timelineStep = rememberTimelineStep(order, vm) { step = it }
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .automationId("onlineDetail"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // An explicit onPrint wins. Otherwise vm.printSlip is used only when vm.canPrint is true,
        // and with neither the header gets null.
        val print = onPrint ?: if (vm.canPrint) remember(vm) { vm::printSlip } else null
        OrderHeader(order, onClose, print)
        StatusAndMessages(order, state, vm)
        // Off-timeline orders get no timeline bar, so timelineStep is never called for them.
        if (!OnlineOrderTimeline.isOffTimeline(order)) {
            OnlineOrderTimelineBar(
                request = order,
                interactive = !state.busy,
                onConfirm = timelineStep,
            )
        }
        // canUndo is checked against the clock only when this recomposes, not on a timer.
        OnlineOrderUndoStrip(
            request = order,
            canUndo = OnlineOrderTimeline.canUndo(order, OffsetDateTime.now()),
            interactive = !state.busy,
            onUndo = remember(vm, order) { { vm.undo(order) } },
        )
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
            OnlinePaymentPanel(order, busy = state.busy, cashier = cashier, model = vm)
        }
        // KHAI order controls and goodwill credit.
        if (order.isKhaiDelivery()) {
            // The client is remembered per view model, so recomposition does not call khaiClient
            // again.
            val khai = remember(vm) { vm.khaiClient() }
            KhaiOrderControls(
                order = order,
                client = khai,
                cashier = cashier,
                productSearch = vm.searchKhaiProducts,
                onAnsweredHere = remember(vm, order) { { vm.answeredHere(order) } },
                onAccept = remember(vm, order) { { vm.accept(order) } },
                busy = state.busy,
                errorText = state.error,
                errorCause = state.errorCause,
                acceptLabel = khaiAcceptText(order, vm.cashPickupAccept),
            )
            KhaiGoodwillControls(
                order = order,
                client = remember(vm) { vm.khaiClient() },
                cashier = cashier,
                onGranted = remember(vm) { vm::refresh },
            )
        }
        OrderLines(order.items)
        TotalCard(order)
        if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        StepButtons(
            step, order, state, vm,
            message, { step = it }, onClose,
            rejectReason, cashier,
        )
    }
}
