/*
 * Immutable settings value: claim hold minutes, source location name, low-warning percent.
 */
package com.garnevel.shelf.net

import java.math.BigDecimal

data class ShelfSettings(val claimHoldMinutes: Int, val sourceLocationName: String, val lowWarningPercent: BigDecimal)
