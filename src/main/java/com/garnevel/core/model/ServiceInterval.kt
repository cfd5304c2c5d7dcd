/*
 * Immutable per-product interval rule; everyKm and everyMonths are nullable, so either limit can
 * be left unset, while the dueSoon thresholds default to 500 and 14.
 */
package com.garnevel.core.model

import java.util.UUID

data class ServiceInterval(
    val serviceIntervalId: UUID = EMPTY_UUID,
    val productId: UUID = EMPTY_UUID,
    val name: String = "",
    val everyKm: Int? = null,
    val everyMonths: Int? = null,
    val dueSoonKm: Int = 500,
    val dueSoonDays: Int = 14,
    val isDiscontinued: Boolean = false,
)
