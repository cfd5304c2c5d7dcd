package com.garnevel.core.refundapproval

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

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
