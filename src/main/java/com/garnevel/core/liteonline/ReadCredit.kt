/*
 * Immutable credit reading: the amount left, a currency string, and an optional last charge.
 */
package com.garnevel.core.liteonline

import java.math.BigDecimal

data class ReadCredit(val left: BigDecimal, val currency: String, val lastCharge: BigDecimal?)
