package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.fnbui.KhaiOrderControls
import com.garnevel.core.fnbui.KhaiOrderBadge
import com.garnevel.core.fnbui.OnlineOrderContactChips
import com.garnevel.core.fnbui.OnlineOrderMapCard
import com.garnevel.core.fnbui.OnlineRejectReasonPicker
import com.garnevel.core.fnbui.R as FnbR
import com.garnevel.core.khaimedia.CounterMediaOrder
import com.garnevel.core.khaimedia.CounterOrderTools
import com.garnevel.core.khaimedia.LocalCounterMediaApi
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.DiagnosticText
import com.garnevel.core.posui.automationId
import java.util.UUID
import kotlin.collections.setOf
import kotlin.collections.emptySet

@Composable
private fun FullOnlineOrderContent(
    order: OrderRequest,
    state: OnlineOrdersUiState,
    viewModel: OnlineOrdersViewModel,
    staffName: String,
    mode: FullOnlineMode,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    // Keyed on order id and status, so the reject picker closes when another order is shown or
    // this order's status changes, for example after a reject succeeds.
    var rejectOpen by remember(order.orderRequestId, order.status) { mutableStateOf(false) }
    // Keyed on the order id only, so closing and reopening the picker keeps the chosen reason for
    // the same order.
    var rejectReason by remember(order.orderRequestId) { mutableStateOf<OrderRejectReason?>(null) }
    // Keyed on rejectOpen as well, so the prompt highlight clears every time the picker opens or
    // closes.
    var rejectMenu by remember(order.orderRequestId, rejectOpen) { mutableStateOf(false) }
    var rejectNote by remember(order.orderRequestId) { mutableStateOf("") }
    // Also keyed on the items, so a changed line list drops the selection instead of keeping ids
    // of lines that may no longer exist.
    var outLines by remember(order.orderRequestId, order.items) { mutableStateOf<Set<UUID>>(emptySet()) }
    // Not keyed, so the rule hint stays open or closed across orders.
    var showRuleHint by remember { mutableStateOf(false) }
    // Whether the cash collect step is showing; reset with the order and its status.
    var askedPayment by remember(order.orderRequestId, order.status) { mutableStateOf(false) }
    // Whether the no-show confirmation is showing; reset with the order and its status.
    var askedNoShow by remember(order.orderRequestId, order.status) { mutableStateOf(false) }
    val cashAtHandover = FullCashPickup.collectsAtHandover(order)
    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "${order.orderNo.orEmpty()}, ${order.customerName}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            TextButton(
                onClick = { showRuleHint = !showRuleHint },
                modifier = Modifier.automationId("onlineRuleHint"),
            ) { OnlineRuleHintLabel() }
        }
        if (showRuleHint) {
            Text(
                stringResource(R.string.onl_full_rule),
                modifier = Modifier.automationId("onlineRuleBody"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            stringResource(fullOnlineStatusLabel(mode, order)),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        // A cause alone is enough to show the diagnostic text, even with a blank message; a
        // message without a cause shows as plain error text.
        if (state.error.isNotBlank() || state.errorCause != null) {
            if (state.errorCause != null) {
                DiagnosticText(
                    text = state.error,
                    modifier = Modifier.automationId("onlineError"),
                    color = MaterialTheme.colorScheme.error,
                    cause = state.errorCause,
                )
            } else {
                Text(state.error, modifier = Modifier.automationId("onlineError"), color = MaterialTheme.colorScheme.error)
            }
        }
        if (state.notice.isNotBlank()) {
            Text(state.notice, modifier = Modifier.automationId("onlineNotice"), color = MaterialTheme.colorScheme.primary)
        }

        // Money summary
        FullOnlineMoneySummary(order)

        // Main scrollable body
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Channel/type label
            Text("${onlineChannelLabel(order)} - ${if (order.isDelivery) stringResource(R.string.onl_delivery) else stringResource(R.string.onl_pickup)}")

            // Facts
            if (mode == FullOnlineMode.Retail) OrderFacts(order)

            // Badge on pending orders
            if (order.status == OrderRequestStatus.Pending) {
                KhaiOrderBadge(order)
            }

            // Pay-at-handover orders: the no-show confirmation text, or the cash collect card.
            when {
                // The no-show confirmation wins over the collect card when both flags are set,
                // matching the order of the action bar below.
                cashAtHandover && askedNoShow -> {
                    Text(
                        stringResource(FnbR.string.lao_no_show_title, order.orderNo.orEmpty()),
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        stringResource(FnbR.string.lao_no_show_body, FullCashPickup.firstName(order)),
                        modifier = Modifier.automationId("onlineNoShowBody"),
                    )
                }
                cashAtHandover && askedPayment -> CashPickupCollect(order)
            }

            // Order body: the reject reason picker, the out-line selection, the Khai controls, else the lines
            when {
                // An open reject picker replaces the out-line selection and the Khai controls,
                // even on a pending Khai delivery.
                rejectOpen -> {
                    OnlineRejectReasonPicker(
                        reason = rejectReason,
                        onReason = { rejectReason = it; rejectMenu = false },
                        note = rejectNote,
                        onNote = { rejectNote = it },
                    )
                }
                // Pending retail Khai delivery not waiting for the customer: pick the lines that are out.
                mode == FullOnlineMode.Retail && order.isKhaiDelivery &&
                    order.status == OrderRequestStatus.Pending && !order.waitingForCustomer -> {
                    RetailHaveOutLines(order, outLines, !state.busy, onChange = { outLines = it })
                    // The hint shows only for a partial selection: with 3 lines, 1 or 2 marked out
                    // shows it, while 0 or all 3 do not.
                    if (outLines.isNotEmpty() && outLines.size < order.items.size) {
                        Text(stringResource(R.string.onl_full_out_hint), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Pending buffet Khai delivery: the shared Khai order controls.
                mode == FullOnlineMode.Buffet && order.isKhaiDelivery &&
                    order.status == OrderRequestStatus.Pending -> {
                    // Remembered per view model, so the client is not fetched again on every
                    // recomposition.
                    val kc = remember(viewModel) { viewModel.khaiClient() }
                    KhaiOrderControls(
                        order = order, client = kc, staffName = staffName,
                        onSearchMenu = viewModel.searchKhaiProducts,
                        onAnsweredHere = { viewModel.answeredHere(order) },
                        onAccept = { viewModel.accept(order) },
                        busy = state.busy, loadingMenu = false,
                        error = state.error, errorCause = state.errorCause,
                        acceptLabel = khaiAcceptText(order, if (mode == FullOnlineMode.Buffet) CashPickupAccept.Cook else CashPickupAccept.Plain),
                    )
                }
                // Otherwise the line items only.
                else -> {
                    OrderLines(order.items)
                }
            }

            OnlinePrintCard(
                order = order,
                state = state,
                viewModel = viewModel,
            )

            // Customer contact chips
            OnlineOrderContactChips(order)

            // Khai delivery: the shared counter media tools, when a media API is provided.
            if (order.isKhaiDelivery) {
                val media = LocalCounterMediaApi.current
                if (media != null) {
                    CounterOrderTools(
                        api = media,
                        order = CounterMediaOrder(
                            id = order.orderRequestId.toString(),
                            orderNo = order.orderNo.orEmpty(),
                            customerName = order.customerName,
                            driverName = order.driverName,
                            activeOwnDelivery = order.khaiSelfDelivery &&
                                order.status == OrderRequestStatus.OutForDelivery,
                        ),
                    )
                }
            }

            // Delivery map
            if (order.isDelivery) {
                OnlineOrderMapCard(order)
            }

            // Payment panel for unverified non-cash payments; Khai delivery only with a slip or a refund.
            if (order.showsPaymentPanel &&
                !order.isPaymentVerified &&
                order.paymentMethod !in setOf("Cash", "CashOnDelivery") &&
                (!order.isKhaiDelivery || order.hasPaymentSlip || order.paymentStatus == "Refunded")
            ) {
                OnlinePaymentPanel(order, busy = state.busy, staffName = staffName, viewModel = viewModel)
            }
        }

        // Total
        TotalCard(order)

        // Pick-a-reason prompt
        if (rejectOpen && rejectReason == null) {
            Text(
                stringResource(R.string.onl_full_pick_reason),
                modifier = Modifier.automationId("onlinePickReason"),
                color = if (rejectMenu) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (rejectMenu) FontWeight.Bold else FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (state.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

        // Action bar
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onClose, modifier = Modifier.heightIn(min = 48.dp).automationId("btnOnlineClose")) {
                OnlineCloseLabel()
            }
            when {
                cashAtHandover && askedNoShow -> {
                    // Only closes the confirmation; nothing is sent for the order.
                    TextButton(onClick = { askedNoShow = false }, modifier = Modifier.automationId("btnOnlineNoShowKeep")) {
                        OnlineNoShowKeepLabel()
                    }
                    Button(
                        onClick = { viewModel.noShow(order) },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp).automationId("btnOnlineNoShowYes"),
                        enabled = !state.busy,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError,
                        ),
                    ) { NoShowYesLabel() }
                }
                cashAtHandover && askedPayment -> {
                    TextButton(onClick = { askedPayment = false }, modifier = Modifier.automationId("btnOnlineBack")) {
                        BackButtonText()
                    }
                    Button(
                        onClick = { viewModel.paidCollected(order, staffName) },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp).automationId("btnOnlinePaidCollected"),
                        enabled = !state.busy,
                    ) { PaidCollectedLabel() }
                }
                rejectOpen -> {
                    // Closing the picker also resets rejectMenu through its key, while the reason
                    // and note stay for this order.
                    TextButton(onClick = { rejectOpen = false }) { RejectPickerBackLabel() }
                    Button(
                        onClick = {
                            val reason = rejectReason
                            if (reason == null) {
                                // Confirming without a reason never calls reject; it only flags
                                // the prompt.
                                rejectMenu = true
                            } else {
                                viewModel.reject(order, reason, rejectNote)
                            }
                        },
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp).automationId("btnOnlineRejectConfirm"),
                        enabled = !state.busy,
                    ) { RejectConfirmLabel() }
                }
                // A pending order that is waiting for the customer, or any mode other than Retail
                // and Buffet, falls through to the next-status branch.
                order.status == OrderRequestStatus.Pending && !order.waitingForCustomer &&
                    (mode == FullOnlineMode.Retail || mode == FullOnlineMode.Buffet) -> {
                    OutlinedButton(onClick = { rejectOpen = true }, enabled = !state.busy) { RejectLabel() }
                    val accept = {
                        when (mode) {
                            // Buffet accepts through the cook path and passes the staff name;
                            // every other mode reaches here only as Retail and uses plain accept.
                            FullOnlineMode.Buffet -> viewModel.cookAndAccept(order, staffName)
                            else -> viewModel.accept(order)
                        }
                    }
                    Button(
                        onClick = accept,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp).automationId("btnOnlineAccept"),
                        enabled = !state.busy,
                    ) {
                        Text(stringResource(fullOnlineAcceptLabel(mode, order)))
                    }
                }
                else -> {
                    // Pay-at-handover orders can be marked as not collected.
                    if (cashAtHandover) {
                        TextButton(
                            onClick = { askedNoShow = true },
                            modifier = Modifier.heightIn(min = 48.dp).automationId("btnOnlineNoShow"),
                            enabled = !state.busy,
                        ) { Text(stringResource(FnbR.string.lao_did_not_come, FullCashPickup.firstName(order))) }
                    }
                    // When the mode gives no next status for this order, no next button is shown.
                    mode.next(order)?.let { next ->
                        Button(
                            onClick = {
                                if (next == OrderRequestStatus.Ready && FullCashPickup.collectsAtHandover(order)) {
                                    askedPayment = true
                                } else {
                                    viewModel.mark(order, next)
                                }
                            },
                            modifier = Modifier.weight(1f).heightIn(min = 48.dp).automationId("btnOnlineNext"),
                            enabled = !state.busy,
                        ) { Text(stringResource(fullOnlineNextLabel(mode, next))) }
                    }
                }
            }
        }
    }
}
