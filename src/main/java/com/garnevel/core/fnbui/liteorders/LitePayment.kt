/*
 * Lists the states or methods an order's payment can have.
 */
package com.garnevel.core.fnbui.liteorders

enum class LitePayment { Paid, SlipToCheck, WaitingForPayment, CashAtPickup, CashOnDelivery }
