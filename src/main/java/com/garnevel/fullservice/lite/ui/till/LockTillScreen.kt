/*
 * Connects a lock-till view model to the shared lock screen. It loads the cashier name on first
 * composition and calls onLocked once the model reports done.
 */
package com.garnevel.fullservice.lite.ui.till

import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@androidx.compose.runtime.Composable
fun LockTillScreen(
    vm: com.garnevel.fullservice.lite.ui.till.LockTillViewModel,
    onLocked: () -> kotlin.Unit,
    onCancel: () -> kotlin.Unit,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    androidx.compose.runtime.LaunchedEffect(Unit) { vm.onAppear() }
    // Keyed on done, so this reruns when lock sets it to true.
    androidx.compose.runtime.LaunchedEffect(state.done) {
        if (state.done) onLocked()
    }
    com.garnevel.core.posui.till.LockTillScreen(
        cashierName = state.cashierName,
        onLock = vm::lock,
        onCancel = onCancel,
    )
}
