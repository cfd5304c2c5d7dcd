package com.garnevel.core.posui.manager

import com.garnevel.core.model.Employee

/** Minimum PIN length. */
const val MIN_PIN_LENGTH = 4

/** `pos.cash-out.require-supervisor` — drives [cashOutAuth]'s cashier leg. */
const val SETTING_CASH_OUT_REQUIRE_SUPERVISOR = "pos.cash-out.require-supervisor"

/**
 * A null setting counts as false. The second argument is always true.
 */
fun cashOutAuth(requireSupervisorSetting: Boolean?): CancelAuthConfig =
    CancelAuthConfig(
        requireSupervisorSetting ?: false,
        true,
    )

/**
 * Counter authorization: the cashier leg (only when [config.requireCashier])
 * followed by the supervisor leg, short-circuiting on the first rejection.
 */
suspend fun resolveCounterAuth(
    config: CancelAuthConfig,
    cashierPin: String,
    supervisorPin: String,
    reason: String,
    resolveCashier: suspend (String) -> Employee?,
    resolveSupervisor: suspend (String) -> Employee?,
): CounterAuthOutcome {
    // The cashier leg runs first. Its rejection returns before the supervisor resolver is ever
    // called.
    val cashier: Employee? = if (config.requireCashier) {
        resolveCashier(cashierPin) ?: return CounterAuthOutcome.CashierRejected
    } else {
        null
    }
    val supervisor: Employee? = if (config.requireSupervisor) {
        resolveSupervisor(supervisorPin) ?: return CounterAuthOutcome.SupervisorRejected
    } else {
        null
    }
    // Blank or whitespace-only reasons become null; for example "  " gives null and " void " gives
    // "void".
    val trimmedReason = reason.trim().ifBlank { null }
    return CounterAuthOutcome.Approved(cashier, supervisor, trimmedReason)
}
