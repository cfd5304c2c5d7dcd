/*
 * Carries one chosen product's id, code and name, with barcode blank and prices null by default.
 */
package com.garnevel.quickreceive.ui

import java.math.BigDecimal
import java.util.UUID

data class MatchPick(
    val productId: UUID,
    val code: String,
    val name: String,
    val barcode: String = "",
    val catalogueCost: BigDecimal? = null,
    val sellingPrice: BigDecimal? = null,
)
