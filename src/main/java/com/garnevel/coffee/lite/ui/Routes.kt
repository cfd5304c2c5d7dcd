/*
 * Collects the navigation route names as compile-time string constants; all nineteen values are
 * distinct, so each route string maps to one constant.
 */
package com.garnevel.coffee.lite.ui

/** Navigation route names. */
object Routes {
    /**
     * The values are the route strings themselves, so renaming a constant does not change its
     * string.
     */
    const val Provisioning = "provisioning"
    const val Pos = "pos"
    const val Items = "items"
    const val Delivery = "delivery"
    const val Riders = "riders"
    const val ItemModify = "itemModify"
    const val Checkout = "checkout"
    const val Payments = "payments"
    const val Receipts = "receipts"
    const val Refund = "refund"
    const val OpenTill = "openTill"
    const val TillClosure = "tillClosure"
    const val CashierPin = "cashierPin"
    const val LockTill = "lockTill"
    const val Settings = "settings"
    const val ProductEditor = "productEditor"
    const val OnlineShop = "onlineShop"
    const val LiteMove = "liteMove"
    const val ProductOptions = "productOptions"
}
