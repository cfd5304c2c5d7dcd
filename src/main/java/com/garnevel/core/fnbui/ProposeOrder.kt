package com.garnevel.core.fnbui

import androidx.compose.runtime.MutableState
import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.OrderRequest
import java.util.UUID

/**
 * Envia as decisoes de linha e a observacao. Um produto esgotado so segue
 * quando alguma linha dele tem uma decisao diferente de `Make`.
 */
internal suspend fun proposeOrder(client: KhaiCounterClient, order: OrderRequest, sellerKey: String, decisions: MutableState<List<KhaiDecision>>, note: MutableState<String>, soldOut: MutableState<Set<UUID>>) {
    // A sold-out product is kept only if one of its lines in this order has a decision other than
    // Make; all-Make or absent products are dropped.
    val dimmed = soldOut.value
        .filter { id -> order.items.any { it.productId == id && decisions.value.any { d -> d.lineId == it.lineId && d.decision != "Make" } } }
        .toSet()
    client.propose(
        order = order,
        lines = decisions.value,
        note = note.value,
        soldOut = dimmed,
        staff = sellerKey,
    )
}
