/*
 * Pairs a location code with a BigDecimal quantity change; Receipt lists these.
 */
package com.garnevel.shelf.net

import java.math.BigDecimal

data class Leg(val locationCode: String, val delta: BigDecimal)
