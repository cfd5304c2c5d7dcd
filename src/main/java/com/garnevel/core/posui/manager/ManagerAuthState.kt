package com.garnevel.core.posui.manager

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.model.Employee

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState

/**
 * Manager-auth state: owns the two entered PINs, the reason/preset selection,
 * the active field toggle, the failed field, and the approve call.
 *
 * Approving runs the cashier check (if required) and then the supervisor check,
 * and records the outcome against `limiter`.
 */
class ManagerAuthState(
    initialField: ManagerAuthField,
    private val scope: CoroutineScope,
    private val config: State<CancelAuthConfig>,
    private val limiter: State<PinAttemptLimiter>,
    private val onResolveCashier: State<suspend (String) -> Employee?>,
    private val onResolveSupervisor: State<suspend (String) -> Employee?>,
    private val onApprove: State<(cashier: Employee?, supervisor: Employee?, reason: String?) -> Unit>,
) {
    var cashierPin by mutableStateOf("")
        private set
    var supervisorPin by mutableStateOf("")
        private set
    var reason by mutableStateOf("")
        private set
    var pickedPreset by mutableStateOf<String?>(null)
        private set
    var otherPicked by mutableStateOf(false)
        private set
    var failed by mutableStateOf<ManagerAuthField?>(null)
        private set
    var busy by mutableStateOf(false)
        private set

    var active by mutableStateOf(initialField)
        private set

    val ready: Boolean get() =
        config.value.inputsComplete(cashierPin, supervisorPin, reason)

    /**
     * True only when both legs are required, so both PIN fields are needed.
     */
    val bothPins: Boolean get() =
        config.value.requireCashier && config.value.requireSupervisor

    val lockedOut: Boolean get() = limiter.value.lockedOut
    val triesLeft: Int get() = limiter.value.triesLeft

    val activePin: String get() = when (active) {
        ManagerAuthField.Cashier -> cashierPin
        ManagerAuthField.Supervisor -> supervisorPin
    }

    fun select(field: ManagerAuthField) { active = field }

    fun edit(field: ManagerAuthField, change: (String) -> String) {
        // Any edit to either field clears the error highlight.
        failed = null
        when (field) {
            ManagerAuthField.Cashier -> cashierPin = change(cashierPin)
            ManagerAuthField.Supervisor -> supervisorPin = change(supervisorPin)
        }
    }

    /**
     * PINs are capped at 6 characters; digits past that are ignored.
     */
    fun digit(d: String) = edit(active) { if (it.length < 6) it + d else it }

    fun delete() = edit(active) { it.dropLast(1) }

    fun clear() = edit(active) { "" }

    /** Picks a reason preset; `"Other"` switches the reason row to free text. */
    fun pickPreset(value: String) {
        // "Other" empties the reason so free text starts blank, while a preset is copied straight
        // into the reason.
        if (value == "Other") {
            otherPicked = true
            pickedPreset = null
            reason = ""
        } else {
            otherPicked = false
            pickedPreset = value
            reason = value
        }
    }

    /** Free-text reason entry. */
    fun typeReason(text: String) { reason = text }

    /** Runs the cashier and/or supervisor checks in order. */
    fun approve() {
        // The busy flag blocks a second launch while a check is in flight. Incomplete input or a
        // lockout makes this a no-op.
        if (busy || !ready || lockedOut) return
        busy = true
        scope.launch {
            val outcome = resolveCounterAuth(
                config = config.value,
                cashierPin = cashierPin,
                supervisorPin = supervisorPin,
                reason = reason,
                resolveCashier = onResolveCashier.value,
                resolveSupervisor = onResolveSupervisor.value,
            )
            // Busy is cleared before the outcome is handled, so a failed attempt can be retried
            // right away.
            busy = false
            when (outcome) {
                is CounterAuthOutcome.Approved -> {
                    limiter.value.recordSuccess()
                    onApprove.value(outcome.cashier, outcome.supervisor, outcome.reason)
                }
                CounterAuthOutcome.CashierRejected -> {
                    // Only the rejected PIN is cleared and focused. The other field keeps its
                    // entry, so a supervisor failure does not force the cashier to re-enter.
                    limiter.value.recordFailure()
                    failed = ManagerAuthField.Cashier
                    active = ManagerAuthField.Cashier
                    cashierPin = ""
                }
                CounterAuthOutcome.SupervisorRejected -> {
                    limiter.value.recordFailure()
                    failed = ManagerAuthField.Supervisor
                    active = ManagerAuthField.Supervisor
                    supervisorPin = ""
                }
            }
        }
    }
}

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
    onApprove: (cashier: Employee?, supervisor: Employee?, category: String?) -> Unit,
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
            config = configState,
            limiter = limiterState,
            onResolveCashier = cashierState,
            onResolveSupervisor = supervisorState,
            onApprove = approveState,
        )
    }
}
