@file:JvmName("OnlineOrdersUiStateKt")

package com.garnevel.feature.onlineorders

import com.garnevel.core.fnbui.liteorders.LiteFnbOrderLogic
import com.garnevel.core.model.DeliveryOptions
import com.garnevel.core.model.OrderRequest
import com.garnevel.core.model.OrderRequestStatus

/**
 * Statuses that keep a table order off its table's bill. Any status not listed here counts toward
 * the bill.
 */
private val NEVER_ON_TABLE_BILL = setOf(
    OrderRequestStatus.Pending,
    OrderRequestStatus.Rejected,
    OrderRequestStatus.Cancelled,
)

/** Dine-in order tagged to a table. */
fun OrderRequest.isTableOrder(): Boolean =
    method == DeliveryOptions.DineIn && !tableNumber.isNullOrBlank()

/**
 * Whether this table order counts toward its table's bill. Pending, rejected and
 * cancelled orders are never on the bill.
 */
fun OrderRequest.isOnTableBill(): Boolean =
    isTableOrder() && status !in NEVER_ON_TABLE_BILL

/**
 * Whether this queue may act on the order: the app's own online orders (Khai Delivery and the web
 * store) are answered on the app-orders screen instead.
 */
val OrderRequest.canOperateOnLegacyApp: Boolean
    get() = !LiteFnbOrderLogic.isOnline(this)
