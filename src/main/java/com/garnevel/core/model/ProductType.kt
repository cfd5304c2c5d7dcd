/*
 * Each product type carries a distinct integer cs code, numbered 0 through 10 in declaration
 * order.
 */
package com.garnevel.core.model

enum class ProductType(override val cs: Int) : CsEnum {
    InventoryGoods(0),
    MeasuredInventoryGoods(1),
    NonGoods(2),
    OpenNonGoods(3),
    Services(4),
    Culinary(5),
    Medical(6),
    Bundle(7),
    BuffetCharge(8),
    BuffetOvertime(9),
    RawMaterial(10)
}
