package com.garnevel.core.litesignup

import java.math.BigDecimal

/** One template line: a name, a category, and (when the template pre-filled it) a price
 *  and the choices its seller should offer by default. */
data class StarterItem(
    val name: String,
    val category: String,
    /** Contents text, when the template has one. */
    val contents: String? = null,
    val price: BigDecimal? = null,
    val choices: List<ChoiceGroup> = emptyList(),
)
