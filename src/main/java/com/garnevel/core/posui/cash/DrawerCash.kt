/*
 * Holds a drawer cash amount as a BigDecimal that may be null.
 */
package com.garnevel.core.posui.cash

import java.math.BigDecimal

data class DrawerCash(val amount: BigDecimal?)
