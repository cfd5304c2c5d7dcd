/*
 * Connects the lock-till view model to the shared core lock screen. It loads the cashier name once
 * on entry, forwards the lock tap and calls onLocked after locking completes.
 */
package com.garnevel.service.lite.ui.till

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun LockTillScreen(
    vm: LockTillViewModel,
    onLocked: () -> kotlin.Unit,
    onCancel: () -> kotlin.Unit,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) {
        vm.onAppear()
    }

    // Keyed on done, so this reruns only when the flag changes. The false run does nothing, and
    // the true run, set by lock, calls onLocked.
    LaunchedEffect(state.done) { if (state.done) onLocked() }

    com.garnevel.core.posui.till.LockTillScreen(
        cashierName = state.cashierName,
        onLock = vm::lock,
        onCancel = onCancel,
    )
}
