/*
 * Names each navigation destination with one shared string constant, so every screen and link uses
 * the same spelling instead of repeating literals.
 */
package com.garnevel.fullservice.lite.ui

/**
 * Navigation route table.
 */
object Routes {
    /**
     * Being const, these values are inlined at compile time, so renaming a string changes every
     * use at once.
     */
    const val Settings = "settings"
    const val Pos = "pos"
    const val Tables = "tables"
    const val Items = "items"
    const val Receipts = "receipts"
    const val TillClosure = "tillClosure"
    const val Provisioning = "provisioning"
    const val SignUp = "signUp"
    const val CashierPin = "cashierPin"
    const val Riders = "riders"

    /**
     * Each string must stay distinct from all the others, or two destinations would share one
     * route.
     */
    const val Checkout = "checkout"
    const val Payments = "payments"
    const val Delivery = "delivery"
    const val OnlineShop = "onlineShop"
    const val LockTill = "lockTill"
    const val OpenTill = "openTill"
    const val Refund = "refund"

    /** Product option sheet. */
    const val ProductOptions = "productOptions"

    /** Products editor. */
    const val ProductEditor = "productEditor"

    /** Parked-order item-modify screen. */
    const val ItemModify = "itemModify"

    /** Parked-order move screen. */
    const val LiteMove = "liteMove"
}
