package com.garnevel.core.posui.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState

import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.model.Employee

/**
 * Reason category for a free-text "Other" manager authorization reason.
 */
const val MANAGER_AUTH_OTHER_REASON = "Other"

/**
 * Remembers the [ManagerAuthState] for this call site and returns it. The first field is the
 * Cashier field when [CancelAuthConfig.requireCashier] is set, otherwise the Supervisor field.
 *
 * Parameters are wrapped with [rememberUpdatedState] on every composition, so the state always
 * sees the latest config, limiter and callbacks without being rebuilt.
 */
@Composable
fun rememberManagerAuthState(
    config: CancelAuthConfig,
    onResolveCashier: suspend (pin: String) -> Employee?,
    onResolveSupervisor: suspend (pin: String) -> Employee?,
    limiter: PinAttemptLimiter,
    onApprove: (cashier: Employee, supervisor: Employee, category: String?) -> Unit,
): ManagerAuthState {
    // This scope is cancelled when this call site leaves composition, ending any coroutine the
    // state has launched in it.
    val scope = rememberCoroutineScope()
    val configState = rememberUpdatedState(config)
    val limiterState = rememberUpdatedState(limiter)
    val cashierState = rememberUpdatedState(onResolveCashier)
    val supervisorState = rememberUpdatedState(onResolveSupervisor)
    val approveState = rememberUpdatedState(onApprove)
    // remember has no keys, so initialField comes from the first config only; a later change to
    // requireCashier does not move the current field.
    return remember {
        ManagerAuthState(
            initialField = if (config.requireCashier) ManagerAuthField.Cashier else ManagerAuthField.Supervisor,
            scope = scope,
            configState = configState,
            limiterState = limiterState,
            onResolveCashierState = cashierState,
            onResolveSupervisorState = supervisorState,
            onApproveState = approveState,
        )
    }
}
