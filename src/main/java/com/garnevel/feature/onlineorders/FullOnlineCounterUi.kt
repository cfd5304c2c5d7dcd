package com.garnevel.feature.onlineorders

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus
import com.garnevel.core.posui.automationId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Composables outside any provider read Retail. Being static, a new provided value recomposes the
 * whole provided subtree rather than only readers.
 */
val LocalFullOnlineMode: ProvidableCompositionLocal<FullOnlineMode> = staticCompositionLocalOf {
    FullOnlineMode.Retail
}

/**
 * Formats 24-hour times such as 14:05. The fixed English locale keeps the output independent of
 * the device locale.
 */
private val PICKUP_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH)

/** Retail orders that are not waiting for the customer get packing-oriented labels. */
@StringRes
fun fullOnlineStatusLabel(mode: FullOnlineMode?, order: OrderRequest): Int {
    // A null mode, any non-Retail mode, or an order waiting for the customer always gets the
    // generic label from onlineOrderStatusLabel.
    if (mode == FullOnlineMode.Retail && !order.waitingForCustomer) {
        return when (order.status) {
            OrderRequestStatus.Preparing -> R.string.onl_full_packing
            OrderRequestStatus.ReadyForPickup -> R.string.onl_full_packed
            OrderRequestStatus.OutForDelivery -> R.string.onl_full_with_rider
            OrderRequestStatus.Completed -> R.string.onl_full_collected
            else -> onlineOrderStatusLabel(order)
        }
    }
    return onlineOrderStatusLabel(order)
}

/** Minimal FULL Online Orders entry for the mode rail. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FullOnlineRailButton(
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.width(76.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        BadgedBox(
            badge = {
                if (count > 0) {
                    // The badge is only drawn when count is positive, so zero or negative counts
                    // show no badge at all.
                    Badge(containerColor = Color(0xFFB91C1C)) {
                        // Counts above 999 show as "999" so the badge stays narrow; 1500 pending
                        // orders still read "999".
                        Text(count.coerceAtMost(999).toString())
                    }
                }
            },
        ) {
            IconButton(
                onClick = onClick,
                modifier = Modifier
                    .size(52.dp)
                    .automationId("railOnline"),
            ) {
                fullOnlineRailIcon()
            }
        }
        Text(
            text = stringResource(R.string.onl_panel_title),
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** FULL mode counter: search + order list + navigation. */
@Composable
fun FullOnlineCounterPanel(
    state: OnlineOrdersUiState,
    vm: OnlineOrdersViewModel,
    mode: FullOnlineMode,
    onPick: (OrderRequest) -> Unit,
    modifier: Modifier = Modifier,
    cashier: String = "",
) {
    // Descendants of the panel read this mode through LocalFullOnlineMode instead of taking it as
    // a parameter.
    CompositionLocalProvider(LocalFullOnlineMode provides mode) {
        fullOnlineCounterPanelContent(
            modifier = modifier,
            mode = mode,
            state = state,
            onPick = onPick,
            viewModel = vm,
            cashier = cashier,
        )
    }
}
