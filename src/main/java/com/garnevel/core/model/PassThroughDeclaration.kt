package com.garnevel.core.model

import java.math.BigDecimal

/** One account's declaration as captured during till closing. */
data class PassThroughDeclaration(
    val balance: BigDecimal? = null,
    val photoPaths: List<String> = emptyList(),
)
