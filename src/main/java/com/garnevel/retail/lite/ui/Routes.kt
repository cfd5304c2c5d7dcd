package com.garnevel.retail.lite.ui

/**
 * Navigation route names.
 */
object Routes {
    /**
     * Each value is a route string, so two entries sharing a string would be indistinguishable as
     * destinations.
     */
    const val SignUp = "signUp"
    const val Provisioning = "provisioning"
    const val OpenTill = "openTill"
    const val LockTill = "lockTill"
    const val Pos = "pos"
    const val Checkout = "checkout"
    const val Items = "items"
    const val Settings = "settings"
    const val Delivery = "delivery"
    const val Riders = "riders"
    const val ItemModify = "itemModify"

    /** Product editor. */
    const val ProductEditor = "productEditor"

    /** Options editor for a product's option groups. */
    const val ProductOptions = "productOptions"

    /** Payment (tender) screen. */
    const val Payments = "payments"

    /** Refund screen. */
    const val Refund = "refund"

    /** Till-closure screen. */
    const val TillClosure = "tillClosure"

    /** App Orders settings screen. */
    const val AppOrdersSettings = "appOrdersSettings"

    /** App order entry screen. */
    const val AppOrder = "appOrder"

    /** Checkout review for creating an app order. */
    const val AppOrderCheckout = "appOrderCheckout"

    /** App orders list. */
    const val AppOrders = "appOrders"

    /**
     * Each string must stay unique within this object, including entries added later.
     */
    const val OnlineShop = "onlineShop"

    /** Receipt manager (reprint / void). */
    const val Receipts = "receipts"

    /** Cashier PIN screen. */
    const val CashierPin = "cashierPin"
}
