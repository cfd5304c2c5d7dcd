package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.fnbui.R as FnbUiR
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.DiagnosticText
import com.garnevel.core.posui.automationId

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
    // A blank or whitespace-only note becomes null, so reject and cancel never receive an empty
    // note string.
    val rejectNoteTrimmed = rejectNote.trim().ifEmpty { null }
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val custError = state.error
        // The block also shows when the message is blank but a cause exists, so DiagnosticText may
        // get an empty message.
        if (custError.isNotBlank() || state.errorCause != null) {
            // Show the diagnostic view when a cause exists, otherwise just the message.
            if (state.errorCause != null) {
                DiagnosticText(
                    state.error,
                    Modifier.automationId("onlineActionError"),
                    color = MaterialTheme.colorScheme.error,
                    error = state.errorCause,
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

        when (step) {
            Step.Ladder -> {
                if (request.status == OrderRequestStatus.Pending) {
                    // Orders needing a payment check are not accepted on the first tap; they
                    // detour through AcceptUnpaid.
                    PrimaryButton(
                        stringResource(FullCashPickup.acceptLabel(model.cashPickupAccept, request, R.string.onl_accept)),
                        !state.busy,
                        {
                            // An order awaiting a payment check goes through the warning step first.
                            if (request.awaitsPaymentCheck) onStep(Step.AcceptUnpaid) else model.accept(request)
                        },
                        "btnOnlineAccept",
                    )
                    // Reject is offered only for pending orders where isKhaiDelivery is false;
                    // otherwise accept is the only choice.
                    if (!request.isKhaiDelivery) {
                        DangerButton(
                            stringResource(R.string.onl_reject),
                            !state.busy,
                            { onStep(Step.Reject) },
                            "btnOnlineReject",
                        )
                    }
                } else if (request.status !in OnlineOrderGroups.TERMINAL) {
                    DangerButton(
                        stringResource(R.string.onl_cancel),
                        !state.busy,
                        { onStep(Step.Cancel) },
                        "btnOnlineCancel",
                    )
                }
                // The paid-and-collected shortcut appears only once a handover-collect order is
                // ready for pickup.
                if (FullCashPickup.collectsAtHandover(request) && request.status == OrderRequestStatus.ReadyForPickup) {
                    PrimaryButton(
                        stringResource(FnbUiR.string.lao_paid_collected),
                        !state.busy,
                        { onStep(Step.Handover) },
                        "btnOnlineToHandover",
                    )
                }
                // Unlike the shortcut above, no-show is offered for any status of a
                // handover-collect order, pending included.
                if (FullCashPickup.collectsAtHandover(request)) {
                    SecondaryButton(
                        stringResource(FnbUiR.string.lao_did_not_come, FullCashPickup.firstName(request)),
                        { onStep(Step.NoShow) },
                        "btnOnlineNoShow",
                        !state.busy,
                    )
                }
                // Close appears only when the caller supplies onClose.
                onClose?.let {
                    SecondaryButton(
                        stringResource(R.string.onl_close),
                        it,
                        "btnOnlineClose",
                    )
                }
            }
            Step.AcceptUnpaid -> {
                // This accepts with the same call as the direct path, after the cashier has seen
                // the unpaid warning.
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
                    mutableStateOf(false)
                }
                // The prompt turns red and bold once confirm has been tapped without a reason.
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
                        // Without a reason, confirm never sends the rejection; it only highlights
                        // the reason prompt above.
                        if (rejectReason == null) {
                            rejectArmed = true
                        } else {
                            // The note is optional here; only the reason is required.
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
                // Cancelling needs no reason; the trimmed note is passed, or null when blank.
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
            // The rider step offers no action of its own, only a way back to the ladder.
            Step.Rider -> {
                SecondaryButton(
                    stringResource(R.string.onl_back),
                    { onStep(Step.Ladder) },
                    "btnOnlineBack",
                )
            }
            Step.Handover -> {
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
                // Confirming no-show calls the model directly; keep returns to the ladder without
                // changing the order.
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
