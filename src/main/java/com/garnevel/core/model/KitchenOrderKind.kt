/*
 * Marks a kitchen order as normal or a cancellation, each with a CsEnum cs code.
 */
package com.garnevel.core.model

enum class KitchenOrderKind(override val cs: Int) : CsEnum {
    Normal(0),
    Cancellation(1),
}
