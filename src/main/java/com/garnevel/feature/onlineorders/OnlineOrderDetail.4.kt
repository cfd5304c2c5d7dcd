package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.garnevel.core.fnbui.OnlineRejectReasonPicker
import com.garnevel.core.fnbui.R as FnbR
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.automationId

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
    val orderRequestId = request.orderRequestId
    // Keyed on the order id, so a pending rider hand-off never carries over to another order.
    var riderAfterReady by remember(orderRequestId) { mutableStateOf(false) }

    // Once an order advanced on the way to dispatch reaches ReadyForPickup,
    // open the rider picker.
    LaunchedEffect(request.status, riderAfterReady) {
        if (riderAfterReady && request.status == OrderRequestStatus.ReadyForPickup) {
            // Cleared before opening the picker, so it opens once per advance and not again on
            // later recompositions at ReadyForPickup.
            riderAfterReady = false
            onStep(Step.Rider)
        }
    }

    // Rebuilt whenever request changes, so atReady always reads the status currently shown.
    val resolveStep = remember(request, onStep, model) {
        { to: OrderRequestStatus ->
            val atReady = request.status == OrderRequestStatus.ReadyForPickup
            when {
                // Checked first, so a cash handover wins over every other target, OutForDelivery
                // included.
                FullCashPickup.handoverInsteadOf(request, to) ->
                    onStep(Step.Handover)

                // Every branch below handles only a tap on OutForDelivery.
                to != OrderRequestStatus.OutForDelivery ->
                    model.advance(request, to)

                // Already ready: hand the order straight to the platform courier.
                request.isPlatformCourier() && atReady ->
                    model.handToPlatformCourier(request)

                // Not ready yet: advance to ReadyForPickup, then hand it to the courier.
                request.isPlatformCourier() ->
                    model.advance(request, OrderRequestStatus.ReadyForPickup) {
                        model.handToPlatformCourier(request)
                    }

                atReady ->
                    onStep(Step.Rider)

                // Advance to ReadyForPickup and open the rider picker once it arrives.
                else -> {
                    // Set before advancing, so the effect above is already armed when the status
                    // reaches ReadyForPickup.
                    riderAfterReady = true
                    model.advance(request, OrderRequestStatus.ReadyForPickup)
                }
            }
        }
    }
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
    SectionLabel(stringResource(R.string.onl_status))
    OnlineOrderStatusChip(
        request.status,
        waitingForCustomer = request.waitingForCustomer,
    )
    // An error takes precedence over a notice.
    if (state.error.isBlank() && state.errorCause == null) {
        if (state.notice.isNotBlank()) {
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
    when (step) {
        // The ladder adds no step body.
        Step.Ladder -> Unit
        Step.AcceptUnpaid -> Banner(
            stringResource(R.string.onl_accept_unpaid_body),
            Tone.Warning,
            tag = "onlineAcceptUnpaid"
        )
        Step.Reject -> {
            SectionLabel(stringResource(R.string.onl_reject_headline))
            OnlineRejectReasonPicker(
                current = reason,
                onPick = onRejectCode,
                customText = reasonText,
                onCustomText = onReasonText,
            )
        }

        Step.Cancel -> {
            SectionLabel(stringResource(R.string.onl_cancel_headline))
            OutlinedTextField(
                value = reasonText,
                onValueChange = onReasonText,
                modifier = Modifier.fillMaxWidth().automationId("onlineReason"),
                label = { Text(stringResource(R.string.onl_cancel_reason)) },
                singleLine = true,
            )
        }

        Step.Rider -> {
            val riders = state.riders
            val enabled = !state.busy
            val onRider = remember(model, request, onStep) {
                { rider: OnlineRider ->
                    onStep(Step.Ladder)
                    model.dispatchWithRider(request, rider)
                }
            }
            // Reload only when no riders are loaded.
            val onReload = remember(model, state) {
                {
                    if (state.riders.isEmpty()) model.reloadRiders()
                }
            }
            RiderPicker(riders, enabled, onRider, onReload)
        }

        Step.Handover -> {
            CashPickupCollect(request)
        }

        Step.NoShow -> {
            // A missing order number renders as an empty string in the title.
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
