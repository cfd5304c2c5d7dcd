/*
 * Holds the string key for each route as a constant. Each value is distinct, so no two
 * destinations share a key, and code can refer to routes by name rather than by repeating the raw
 * string.
 */
package com.garnevel.service.lite.ui

object Routes {
    const val CashierPin = "cashierPin"
    const val Provisioning = "provisioning"
    const val Main = "main"
    const val Checkout = "checkout"
    const val Settings = "settings"
    const val TillClosure = "tillClosure"
    const val OpenTill = "openTill"
    const val LockTill = "lockTill"
    const val Items = "items"
    const val Payments = "payments"
    const val Refund = "refund"
    const val LiteMove = "liteMove"
    const val Book = "book"
    const val BookNext = "bookNext"
    const val WalkIn = "walkIn"
    const val OnlineShop = "onlineShop"
    const val OnlineOrders = "onlineOrders"
}
