/*
 * Pairs a whole-kilometre distance with a BigDecimal fee as one preview point.
 */
package com.garnevel.core.liteonline.delivery

import java.math.BigDecimal

data class PreviewPoint(val km: Int, val fee: BigDecimal)
