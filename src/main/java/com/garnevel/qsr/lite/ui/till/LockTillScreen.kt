package com.garnevel.qsr.lite.ui.till

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.posui.till.LockTillScreen as CoreLockTillScreen

/**
 * Shift hand-off: the core `LockTillScreen`, fed by [LockTillViewModel]. Calls [onLocked] once the
 * till has been locked.
 *
 * The core screen is imported under another name so it does not clash with this composable's own name.
 */
@Composable
fun LockTillScreen(vm: LockTillViewModel, onLocked: () -> Unit, onCancel: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Runs once per entry into composition, clearing any done flag left from an earlier lock.
    LaunchedEffect(Unit) { vm.onAppear() }

    // Keyed on done, so onLocked fires when it turns true after a false run; a done flag left
    // from an earlier lock is ignored until the reset arrives.
    var armed by remember { mutableStateOf(false) }
    LaunchedEffect(state.done) {
        if (!state.done) armed = true
        else if (armed) onLocked()
    }

    CoreLockTillScreen(
        state.cashierName,
        vm::lock,
        onCancel,
    )
}
