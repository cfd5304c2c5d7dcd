/*
 * Ranks kitchen orders Normal, Rush or VIP, carrying CsEnum cs codes 0 to 2.
 */
package com.garnevel.core.model

enum class KitchenOrderPriority(override val cs: Int) : CsEnum {
    Normal(0),
    Rush(1),
    VIP(2),
}
