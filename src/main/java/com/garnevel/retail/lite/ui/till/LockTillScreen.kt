/*
 * Wraps the core lock-till screen: it loads the cashier name once on entry, passes lock as the
 * confirm action, and calls onLocked once done turns true.
 */
package com.garnevel.retail.lite.ui.till

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.posui.till.LockTillScreen as CoreLockTillScreen

@Composable
fun LockTillScreen(vm: LockTillViewModel, onLocked: () -> Unit, onCancel: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { vm.onAppear() }
    // Restarts whenever done changes, so onLocked fires after lock.
    LaunchedEffect(state.done) {
        if (state.done) onLocked()
    }
    CoreLockTillScreen(
        state.cashierName,
        vm::lock,
        onCancel,
    )
}
