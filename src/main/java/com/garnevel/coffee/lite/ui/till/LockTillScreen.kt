/*
 * Connects LockTillViewModel to the shared lock screen. It calls onAppear once, passes the cashier
 * name and the lock action, and calls onLocked when done becomes true.
 */
package com.garnevel.coffee.lite.ui.till

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.posui.till.LockTillScreen as CoreLockTillScreen

@Composable
fun LockTillScreen(vm: LockTillViewModel, onLocked: () -> Unit, onCancel: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { vm.onAppear() }
    LaunchedEffect(state.done) { if (state.done) onLocked() }
    CoreLockTillScreen(
        state.cashierName,
        vm::lock,
        onCancel,
    )
}
