/*
 * Accounting classes, each paired with a fixed cs integer from 0 to 3.
 */
package com.garnevel.core.model

enum class ProductAccountingClass(override val cs: Int) : CsEnum {
    Merchandise(0),
    PassThrough(1),
    ServiceRevenue(2),
    Outwork(3),
}
