/*
 * Immutable value with nullable decimal amounts and currency code; lastCharge defaults to null.
 */
package com.garnevel.core.liteui.photo

import java.math.BigDecimal

data class PhotoAiCredit(
    val left: BigDecimal?,
    val currency: String?,
    val lastCharge: BigDecimal? = null,
)
