/*
 * Describes a buffet package's time limit, overtime charging and pricing mode, with the mode held
 * as a plain string.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

data class BuffetPackage(
    val buffetPackageId: UUID,
    val name: String = "",
    val code: String = "",
    val description: String = "",
    val timeLimitMinutes: Int = 90,
    val overtimeBlockMinutes: Int = 15,
    val overtimeChargeType: String = "PerHead",
    val flatOvertimeRate: BigDecimal = BigDecimal.ZERO,
    val sortOrder: Int = 0,
    val isActive: Boolean = true,
    val pricingMode: String = BuffetPricingModes.TIMED
) {
    /**
     * True for the ByWeight and Both modes; Timed or any other string gives false.
     */
    val allowsWeighedItems: Boolean
        get() = pricingMode == BuffetPricingModes.BY_WEIGHT ||
            pricingMode == BuffetPricingModes.BOTH
    /**
     * Unlike allowsWeighedItems, the Both mode returns false here.
     */
    fun isPureByWeight(): Boolean = pricingMode == BuffetPricingModes.BY_WEIGHT
}
