package com.garnevel.core.stockops.session

import java.util.UUID

/** An employee whose PIN has been verified. */
data class ProvenEmployee(
    val employeeId: UUID,
    val name: String,
    val roles: List<String>,
    /** Time the employee was proven. */
    val provenAt: Long,
)
