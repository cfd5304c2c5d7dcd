/*
 * Holds the navigation route names as compile-time string constants, so nav transitions compare
 * against one shared spelling of each route.
 */
package com.garnevel.qsr.lite.ui

/** Route strings compared inside nav transitions. */
object Routes {
    /**
     * As const val, each string is inlined wherever it is referenced, so every comparison through
     * a Routes member follows an edit made here.
     */
    const val Pos = "pos"
    const val ProductEditor = "productEditor"
    const val LockTill = "lockTill"
    const val OpenTill = "openTill"
    const val TillClosure = "tillClosure"
    const val CashierPin = "cashierPin"
    const val Checkout = "checkout"
    const val Receipts = "receipts"
    const val Queue = "queue"
    const val Payments = "payments"
    const val OnlineShop = "onlineShop"
    const val Delivery = "delivery"
    const val Refund = "refund"
    const val ItemModify = "itemModify"
    const val ProductOptions = "productOptions"
    const val Items = "items"
    const val Provisioning = "provisioning"
    const val SignUp = "signUp"
    const val Riders = "riders"
    const val LiteMove = "liteMove"
    const val Settings = "settings"
}
