/*
 * Output of classification: the class, an optional pass-through kind and an inferred flag.
 */
package com.garnevel.core.model

data class ProductAccountingSnapshot(
    val accountingClass: ProductAccountingClass,
    val passThroughKind: PassThroughKind? = null,
    val isInferred: Boolean = false,
)
