package com.garnevel.core.model

import java.math.BigDecimal

/**
 * A per-product portion, identified by [label] and scaled by [multiplier].
 */
data class PortionPreset(
    val label: String = "",
    val multiplier: BigDecimal = BigDecimal.ONE,
    val isDefault: Boolean = false,
    val sortOrder: Int = 0,
    val consumptionMultiplier: BigDecimal? = null,
) {
    /** A preset is usable only with a label and positive multiplier. */
    val isUsable: Boolean get() = label.isNotBlank() && multiplier.signum() > 0
}
