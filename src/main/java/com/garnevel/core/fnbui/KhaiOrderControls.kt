package com.garnevel.core.fnbui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.garnevel.core.model.KhaiCounter
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import java.time.OffsetDateTime
import kotlinx.coroutines.delay

// Countdowns of an hour or more are shown as hours and minutes.
@Composable
fun khaiCountdownText(deadline: OffsetDateTime, now: OffsetDateTime = OffsetDateTime.now()): String {
    val countdown = KhaiCounter.countdown(deadline, now)
    // Text before the first ':' is read as whole minutes; if it doesn't parse, the countdown is
    // returned unchanged. For example "125:30" becomes 2 hours and 5 minutes.
    val totalMinutes = countdown.substringBefore(':').toLongOrNull()
    if (totalMinutes != null && totalMinutes >= 60L) {
        return stringResource(
            R.string.kd_countdown_hours,
            (totalMinutes / 60L).toInt(),
            (totalMinutes % 60L).toInt(),
        )
    }
    return countdown
}

@Composable
fun khaiOrderTimer(order: OrderRequest): String {
    // While the customer is answering changes, the deadline is changes.respondBy, otherwise
    // acceptBy. With no deadline, the empty result tells the badge to show no timer.
    val deadline = (if (order.waitingForCustomer) order.changes?.respondBy else order.acceptBy) ?: return ""
    var now by remember { mutableStateOf(OffsetDateTime.now()) }

    // Refreshes the current time once a second while the order is shown.
    LaunchedEffect(order.orderRequestId) {
        // Runs until Compose cancels the effect, when the timer leaves composition or the order id
        // changes.
        while (true) {
            now = OffsetDateTime.now()
            delay(1000)
        }
    }

    val countdown = khaiCountdownText(deadline, now)
    return if (order.waitingForCustomer) {
        stringResource(
            R.string.kd_waiting_for_answer_within,
            order.customerName,
            countdown,
        )
    } else {
        stringResource(R.string.kd_accept_within, countdown)
    }
}

@Composable
fun KhaiOrderBadge(order: OrderRequest) {
    if (!order.isKhaiDelivery) return
    Text(
        "KhaiDelivery",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
    )
    if (order.status == OrderRequestStatus.Pending) {
        val timerText = khaiOrderTimer(order)
        if (timerText.isNotBlank()) {
            // The test tag tells a customer wait apart from the accept countdown.
            Text(
                timerText,
                modifier = Modifier.testTag(
                    if (order.waitingForCustomer) "khaiWaiting" else "khaiAcceptCountdown",
                ),
            )
        }
    }
}
