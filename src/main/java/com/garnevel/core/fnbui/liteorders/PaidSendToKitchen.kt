package com.garnevel.core.fnbui.liteorders

import android.util.Log

/**
 * Send a paid order to the kitchen. Cash taken on a paid order that collects it is put in the till
 * first; a failure there is only logged. The order is then marked answered and sent with the staff
 * member's name and its ready-in time.
 */
internal suspend fun paidSendToKitchen(
    connection: LiteOrdersConnection,
    order: LiteAppOrder,
    hub: LiteFnbOrdersHub,
): Result<Unit> {
    // A till failure is caught and logged so the kitchen send still happens. Without a recorder,
    // nothing goes in the till.
    if (LiteAppOrderCash.collectsCashOnPaid(order)) hub.cashRecorder?.let {
        runCatching { it.record(order, LiteAppOrderCash.amount(order)) }
            .onFailure { Log.w("LiteFnbOrders", "Paid cash not put in the till: ${order.order.orderNo}", it) }
    }
    // Marked answered before the send, so it stays answered even if the send fails.
    hub.markAnswered(order.id)
    return connection.api.paidSendToKitchen(
        order.id,
        hub.staff() ?: "",
        hub._state.value.readyIn[order.id],
    )
}
