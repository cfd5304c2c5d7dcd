/*
 * Renders the refund-approval UI: a confirmation dialog before a refund request is sent, a tinted
 * status card, a small status badge, and helpers that pick a button label and a check message.
 * Each composable maps the flags of a RefundApproval or RefundRequestInfo to string resources and
 * colors. Nothing here holds state, so the caller owns the busy flag and the callbacks. Amounts
 * all go through the private money helper, which reads currency settings from composition locals,
 * and the buttons and the card get automation ids from the private modifier extension.
 */
package com.garnevel.core.refundapproval

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.designsystem.theme.amberDark
import com.garnevel.core.designsystem.theme.syncGreen
import java.math.BigDecimal

// The labels of the refund approval section's buttons.

/**
 * The way to ASK ("Request") for a refund approval.
 */
fun refundRequestSendLambda(): @Composable () -> Unit = {
    Text(stringResource(R.string.refund_request_send), fontWeight = FontWeight.ExtraBold)
}

/**
 * Confirms sending the request.
 */
fun refundRequestSendConfirmLambda(): @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.refund_request_send_confirm), fontWeight = FontWeight.ExtraBold)
}

/**
 * Cancels sending the request; deliberately low-key, it commits nothing.
 */
fun refundRequestSendCancelLambda(): @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.refund_request_send_cancel))
}

/**
 * Checks whether the request has been decided.
 */
fun refundRequestCheckLambda(): @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.refund_request_check), fontWeight = FontWeight.ExtraBold)
}

/**
 * Confirmation shown before a refund request for [receiptNo] and [amount] is sent.
 */
@Composable
fun RefundRequestConfirmDialog(
    receiptNo: String,
    amount: BigDecimal,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    /** Optional summary shown above the prompt text. When null, only the prompt text is shown. */
    breakdown: (@Composable () -> Unit)? = null,
) {
    // Dismissing the dialog and tapping the dismiss button both call onDismiss, so the caller
    // handles both the same way.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = refundRequestSendLambda(),
        text = {
            if (breakdown == null) {
                Text(stringResource(R.string.refund_request_send_prompt, receiptNo, money(amount)))
            } else {
                // The breakdown is placed above the prompt in one Column, so the two stack
                // vertically instead of overlapping.
                Column {
                    breakdown()
                    Text(stringResource(R.string.refund_request_send_prompt, receiptNo, money(amount)))
                }
            }
        },
        confirmButton = {
            Button(onClick = onConfirm, modifier = Modifier.automationId("btnSendRefundRequestConfirm")) {
                // Uses the same send label that refundApprovalButtonLabel returns, so the trigger
                // button and the confirm button read alike.
                Text(stringResource(R.string.refund_request_send))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = refundRequestSendCancelLambda())
        },
    )
}

/**
 * Status card for a gated refund: not synced, unauthorized, server error, offline,
 * pending, approved, completed, rejected, or plain request mode. Offers a check
 * button while a request is pending or the lookup failed.
 */
@Composable
fun RefundApprovalStatusCard(
    approval: RefundApproval,
    busy: Boolean,
    onCheck: () -> Unit,
    modifier: Modifier = Modifier,
    /** Title tint for a pending request. */
    pendingTint: Color = amberDark,
    /** Title tint for an approved request. */
    approvedTint: Color = syncGreen,
) {
    val colors = MaterialTheme.colorScheme
    val request = approval.request
    // Branch order sets priority: notSynced outranks every offline case, and all offline cases
    // outrank any request state. For example, a pending request looked up while offline shows the
    // offline card, not the pending one.
    val (title, body, tint) = when {
        approval.notSynced -> Triple(
            stringResource(R.string.refund_request_not_synced_title),
            stringResource(R.string.refund_request_not_synced),
            colors.error,
        )
        // When httpStatus is null, the body is formatted with 401, so the message always has a
        // code to show.
        approval.offline && approval.problem == RefundRequestProblem.UNAUTHORIZED -> Triple(
            stringResource(R.string.refund_request_unauthorized_title),
            stringResource(R.string.refund_request_unauthorized, approval.httpStatus ?: 401),
            colors.error,
        )
        // Same fallback as above, with 500 when no status was recorded.
        approval.offline && approval.problem == RefundRequestProblem.SERVER_ERROR -> Triple(
            stringResource(R.string.refund_request_server_error_title),
            stringResource(R.string.refund_request_server_error, approval.httpStatus ?: 500),
            colors.error,
        )
        // Catches offline with any other problem value, including none.
        approval.offline -> Triple(
            stringResource(R.string.refund_request_offline_title),
            stringResource(R.string.refund_request_offline),
            colors.error,
        )
        request?.isPending == true -> Triple(
            stringResource(R.string.refund_request_pending_title),
            stringResource(R.string.refund_request_pending, money(request.amount)),
            pendingTint,
        )
        // orEmpty keeps a null decidedBy from being formatted as the text "null".
        request?.isApproved == true -> Triple(
            stringResource(R.string.refund_request_approved_title),
            stringResource(R.string.refund_request_approved, request.decidedBy.orEmpty(), money(request.amount)),
            approvedTint,
        )
        request?.isCompleted == true -> Triple(
            stringResource(R.string.refund_request_completed_title),
            stringResource(R.string.refund_request_completed),
            colors.primary,
        )
        // A rejected request gets no check button below, because only pending, offline and
        // notSynced show it.
        request?.isRejected == true -> Triple(
            stringResource(R.string.refund_request_rejected_title),
            stringResource(R.string.refund_request_rejected, request.decidedBy.orEmpty()),
            colors.error,
        )
        else -> Triple(
            stringResource(R.string.refund_request_mode_title),
            stringResource(R.string.refund_request_mode),
            colors.primary,
        )
    }
    // One tint drives the title color, the fill at 10% alpha and the border at 35% alpha, so each
    // state colors the whole card.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .automationId("refundRequestStatus"),
        shape = RoundedCornerShape(12.dp),
        color = tint.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, tint.copy(alpha = 0.35f)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.ExtraBold, color = tint)
            Text(body, style = MaterialTheme.typography.bodyMedium, color = colors.onSurface)
            // Re-check is offered while a request is pending or the lookup did not succeed.
            if (request?.isPending == true || approval.offline || approval.notSynced) {
                // Disabled while busy is true, so a second check cannot start from here before the
                // caller clears the flag.
                TextButton(
                    onClick = onCheck,
                    enabled = !busy,
                    modifier = Modifier.automationId("btnCheckRefundRequest"),
                ) {
                    Text(stringResource(R.string.refund_request_check_now))
                }
            }
        }
    }
}

/**
 * Returns the send-request label when the approval submits a request, otherwise the caller's own
 * refund label, unchanged.
 */
@Composable
fun refundApprovalButtonLabel(approval: RefundApproval, refundLabel: String): String =
    if (approval.submitsRequest) stringResource(R.string.refund_request_send) else refundLabel

/**
 * A null check, or any value not listed, yields null, so callers can show no message.
 */
@Composable
fun refundApprovalCheckMessage(check: RefundApprovalCheck?, approval: RefundApproval): String? =
    when (check) {
        // If there is no request, the message formats a zero amount instead of failing.
        RefundApprovalCheck.EXCEEDS_AMOUNT -> stringResource(
            R.string.refund_request_exceeds_approved,
            money(approval.request?.amount ?: BigDecimal.ZERO),
        )
        RefundApprovalCheck.LINES_NOT_APPROVED -> stringResource(R.string.refund_request_lines_not_approved)
        else -> null
    }

/**
 * Small status mark for a refund request: pending, approved or rejected.
 * Shows nothing for any other state.
 */
@Composable
fun RefundRequestBadge(request: RefundRequestInfo, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colorScheme
    // Approved is tested first, so if more than one flag is true, approved wins, then rejected,
    // then pending.
    val (label, container, onColor) = when {
        request.isApproved -> Triple(stringResource(R.string.refund_request_badge_approved), colors.tertiaryContainer, colors.onTertiaryContainer)
        request.isRejected -> Triple(stringResource(R.string.refund_request_badge_rejected), colors.errorContainer, colors.onErrorContainer)
        // The else branch's return leaves the composable before the Surface is emitted, so nothing
        // is drawn for other states.
        request.isPending -> Triple(stringResource(R.string.refund_request_badge_pending), colors.secondaryContainer, colors.onSecondaryContainer)
        else -> return
    }
    Surface(modifier = modifier, shape = MaterialTheme.shapes.small, color = container, contentColor = onColor) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}

/**
 * Must be called from a composable because it reads composition locals. The symbol is put directly
 * in front of the formatted number, with no space.
 */
@Composable
private fun money(amount: BigDecimal): String {
    val symbol = LocalCurrencySymbol.current
    val decimals = LocalMoneyDecimalPlaces.current
    // The number of decimals comes from LocalMoneyDecimalPlaces, so every amount in these views
    // uses the same precision.
    return symbol + NumberFormats.money(amount, decimals)
}

/** Tags the node with [id] and exposes test tags as resource ids. */
private fun Modifier.automationId(id: String): Modifier =
    this
        .semantics { testTagsAsResourceId = true }
        .testTag(id)
