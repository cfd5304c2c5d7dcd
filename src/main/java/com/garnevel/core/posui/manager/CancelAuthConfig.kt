package com.garnevel.core.posui.manager

/**
 * Which managerial justification fields the cancel-authorization dialog collects,
 * with the form's validation ([required], [inputsComplete]).
 */
data class CancelAuthConfig(
    val requireSupervisor: Boolean = false,
    val requireCashier: Boolean = false,
    val requireReason: Boolean = false,
) {
    /**
     * With the defaults every flag is false, so nothing is required and inputsComplete returns
     * true for any input.
     */
    val required: Boolean get() = requireSupervisor || requireCashier || requireReason

    /** True when every enabled field is filled in: PINs of at least 4 characters, a non-blank reason. */
    fun inputsComplete(cashierPin: String, supervisorPin: String, reason: String): Boolean =
        (!requireCashier || cashierPin.length >= MIN_PIN_LENGTH) &&
            (!requireSupervisor || supervisorPin.length >= MIN_PIN_LENGTH) &&
            (!requireReason || reason.isNotBlank())
}
