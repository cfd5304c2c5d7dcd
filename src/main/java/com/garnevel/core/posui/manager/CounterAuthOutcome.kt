/*
 * Holds resolveCounterAuth's result: approval with the resolved employees and reason, or the first
 * leg that rejected.
 */
package com.garnevel.core.posui.manager

import com.garnevel.core.model.Employee

/** The outcome of [resolveCounterAuth]. */
sealed interface CounterAuthOutcome {
    /**
     * A null employee means that leg was not required; a blank reason becomes null.
     */
    data class Approved(
        val cashier: Employee?,
        val supervisor: Employee?,
        val reason: String?,
    ) : CounterAuthOutcome
    data object CashierRejected : CounterAuthOutcome
    data object SupervisorRejected : CounterAuthOutcome
}
