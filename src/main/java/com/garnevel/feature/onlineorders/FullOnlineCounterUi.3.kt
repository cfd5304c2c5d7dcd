package com.garnevel.feature.onlineorders

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Readers outside any provider get COUNTER_CONTENT; being static, a changed mode recomposes the
 * whole provided subtree.
 */
private val LocalFullOnlineMode = staticCompositionLocalOf { FullOnlineMode.COUNTER_CONTENT }

@Composable
fun FullOnlineDialogContent(
    state: OnlineOrdersUiState,
    vm: OnlineOrdersViewModel,
    cashier: String,
    mode: FullOnlineMode,
    onClose: () -> Unit,
) {
    // Show the selected order, otherwise the first incoming, active or any order.
    val request = state.selected
        ?: state.incoming.firstOrNull()
        ?: state.active.firstOrNull()
        ?: state.orders.firstOrNull()
    CompositionLocalProvider(LocalFullOnlineMode provides mode) {
        // request is null when nothing is selected and all three lists are empty.
        FullOnlineDialogContentBody(
            state = state,
            model = vm,
            cashier = cashier,
            request = request,
            fullOnlineMode = mode,
            onClose = onClose,
        )
    }
}
