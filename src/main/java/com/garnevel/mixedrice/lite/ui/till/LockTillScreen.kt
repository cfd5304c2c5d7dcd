/*
 * Shows the shared POS lock-till screen with the cashier name from the view model, loads state on
 * first composition, and calls onLocked once state reports done.
 */
package com.garnevel.mixedrice.lite.ui.till

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.posui.till.LockTillScreen as PosLockTillScreen

@Composable
fun LockTillScreen(
    vm: LockTillViewModel,
    onLocked: () -> Unit,
    onCancel: () -> Unit,
) {
    val state by vm.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { vm.onAppear() }
    // Keyed on done, so this reruns when lock sets it true.
    LaunchedEffect(state.done) {
        if (state.done) onLocked()
    }
    PosLockTillScreen(
        cashierName = state.cashierName,
        onLock = vm::lock,
        onCancel = onCancel,
    )
}
