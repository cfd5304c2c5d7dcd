package com.garnevel.core.posui.cashier

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

import com.garnevel.core.model.Employee
import com.garnevel.core.provisioning.ProvisioningStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Builds a one-shot launch sign-in PIN supplier from [store]. The supplier takes the launch
 * sign-in employee id once on the IO dispatcher and returns:
 * - the PIN of the matching, non-discontinued employee when that PIN is non-blank, or
 * - null otherwise (no id taken, no matching employee, or blank PIN).
 *
 * [employees] is invoked on the IO dispatcher.
 *
 * Returns null when the store has no launch sign-in.
 */
fun launchSignInPin(
    store: ProvisioningStore,
    employees: () -> List<Employee>,
): (suspend () -> String?)? {
    if (!store.hasLaunchSignIn()) return null
    return {
        withContext(Dispatchers.IO) {
            val raw = store.takeLaunchSignIn() ?: return@withContext null
            val match =
                employees().firstOrNull { it.employeeId == raw && !it.isDiscontinued }
            val pin = match?.pin
            // A blank PIN would only clear the pad, so it is treated as none.
            if (pin.isNullOrBlank()) null else pin
        }
    }
}

/**
 * Fire-once launch sign-in: when [launchSignIn] is provided and [ready] first turns true, the
 * supplier is run once and the returned PIN is entered through [onClear] and then [onDigit], one
 * digit at a time.
 */
@Composable
fun LaunchSignInEffect(
    launchSignIn: (suspend () -> String?)?,
    ready: Boolean,
    onDigit: (String) -> Unit,
    onClear: () -> Unit,
) {
    val providerState = remember { mutableStateOf(launchSignIn) }
    // Latches the first non-null supplier, so a later change, including back to null, does not
    // restart the effect.
    if (providerState.value == null && launchSignIn != null) providerState.value = launchSignIn
    val fired = remember { mutableStateOf(false) }
    val currentOnDigit = rememberUpdatedState(onDigit)
    val currentOnClear = rememberUpdatedState(onClear)
    val currentReady = rememberUpdatedState(ready)
    val provider = providerState.value
    LaunchedEffect(provider) {
        val p = providerState.value ?: return@LaunchedEffect
        if (fired.value) return@LaunchedEffect
        // Suspends until ready turns true, reading the latest value rather than the one at launch.
        snapshotFlow { currentReady.value }.first { it }
        // Set before the supplier runs, so a failing or cancelled call is never retried and the
        // PIN is fed at most once.
        fired.value = true
        val pin = p() ?: return@LaunchedEffect
        // Clear any typed digits, then feed the PIN one digit at a time.
        currentOnClear.value()
        pin.forEach { currentOnDigit.value(it.toString()) }
    }
}
