/*
 * Immutable line with a name, an optional category and price, and a check flag.
 */
package com.garnevel.core.liteonline

import java.math.BigDecimal

data class ReadLine(val name: String, val category: String?, val price: BigDecimal?, val check: Boolean)
