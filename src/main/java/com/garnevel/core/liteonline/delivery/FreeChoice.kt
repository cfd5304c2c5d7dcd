package com.garnevel.core.liteonline.delivery

import java.math.BigDecimal

/**
 * The free-delivery rule the admin picked: a [mode], plus the [above] amount used
 * when the mode needs one.
 */
data class FreeChoice(val mode: FreeMode, val above: BigDecimal? = null)
