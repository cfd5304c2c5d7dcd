package com.garnevel.feature.onlineorders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.fnbui.OnlineOrderPrintButton
import com.garnevel.core.model.OrderRejectReason
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.automationId
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * DateTimeFormatter is immutable, so one shared instance serves every recomposition.
 */
private val ORDER_TIME = DateTimeFormatter.ofPattern("HH:mm")

@Composable
fun OnlineOrderStatusChip(
    status: OrderRequestStatus,
    modifier: Modifier = Modifier,
    waitingForCustomer: Boolean = false,
) {
    // Background and foreground come from the same tone, so they always match each other.
    val (bg, fg) = statusTone(status).let {
        container(it) to content(it)
    }
    Surface(modifier, shape = RoundedCornerShape(10.dp), color = bg, contentColor = fg) {
        Text(
            stringResource(
                if (waitingForCustomer) {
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
    val mode = stringResource(if (request.isDelivery) R.string.onl_delivery else R.string.onl_pickup)
    val channel = stringResource(R.string.onl_joined, onlineChannelLabel(request), mode)
    // Order time is shown in the device's zone as a 24-hour HH:mm. When orderMade is null the
    // header falls back to just the channel and mode text.
    val joined = request.orderMade
        ?.atZoneSameInstant(ZoneId.systemDefault())?.format(ORDER_TIME)
        ?.let { stringResource(R.string.onl_joined, channel, it) } ?: channel
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Locale.ROOT keeps the uppercasing the same on every device locale, so letters such
            // as "i" are not cased by locale rules. Pending orders get the error color so they
            // stand out.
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
        // Each action button appears only when its callback is given, so passing null hides it.
        if (onPrint != null) {
            OnlineOrderPrintButton(onClick = { onPrint(request) })
        }
        if (onClose != null) {
            IconButton(onClick = onClose,
                modifier = Modifier.automationId("btnOnlinePaneClose")) {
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
  // With no reason, nothing is rejected; the prompt flag is only set to true here, never cleared.
  if (reason == null) writeFlag(rejectReasonPrompt, true)
  else model.reject(request, reason, note)
}
