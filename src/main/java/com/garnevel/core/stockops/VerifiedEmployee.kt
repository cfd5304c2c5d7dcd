package com.garnevel.core.stockops

import java.util.UUID

/**
 * Employee verified by PIN; workflow-specific permissions are exposed
 * as properties (`canRecordPayment`, `canReceive`).
 */
data class VerifiedEmployee(
    val employeeId: UUID,
    val name: String,
    /** Full role list. */
    val roles: List<String>,
) {
    /**
     * True if the employee may record a consignment payment — i.e.
     * the employee carries any of Cashier, Supervisor, or Administrator.
     */
    val canRecordPayment: Boolean
        get() = roles.any { it == ROLE_CASHIER || it == ROLE_SUPERVISOR || it == ROLE_ADMINISTRATOR }

    /**
     * True if the employee may authorise a received-deliveries GRN.
     * No role gate applies; always true.
     */
    val canReceive: Boolean
        get() = true

    /**
     * Role matching is exact and case-sensitive: "cashier" grants nothing. An empty role list
     * makes canRecordPayment false, while canReceive stays true.
     */
    private companion object {
        const val ROLE_CASHIER: String = "Cashier"
        const val ROLE_SUPERVISOR: String = "Supervisor"
        const val ROLE_ADMINISTRATOR: String = "Administrator"
    }
}
