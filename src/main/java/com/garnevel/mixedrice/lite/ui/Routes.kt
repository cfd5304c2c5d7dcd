/*
 * Gathers constant string keys in one object so every caller uses a single spelling; const values
 * are inlined into callers at compile time.
 */
package com.garnevel.mixedrice.lite.ui

/**
 * Every value here is distinct; a repeated string would make two keys indistinguishable.
 */
object Routes {
    const val SignUp = "signUp"
    const val Pos = "pos"
    const val Provisioning = "provisioning"
    const val Settings = "settings"
    const val Receipts = "receipts"
    const val TillClosure = "tillClosure"
    const val ProductOptions = "productOptions"
    const val Checkout = "checkout"
    const val Delivery = "delivery"
    const val Riders = "riders"
    const val OpenTill = "openTill"
    const val Items = "items"
    const val ItemModify = "itemModify"
    const val Refund = "refund"
    const val Payments = "payments"
    const val LockTill = "lockTill"
    const val ProductEditor = "productEditor"
    const val CashierPin = "cashierPin"
    const val OnlineShop = "onlineShop"
    const val LiteMove = "liteMove"
}
