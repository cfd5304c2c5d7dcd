package com.garnevel.core.fnbui

import androidx.compose.runtime.MutableState
import com.garnevel.core.model.OrderRequest
import java.util.UUID

/**
 * Rejeita o pedido com o motivo escolhido (codigo + observacao); os itens
 * esgotados so seguem quando o motivo e `IngredientFinished`.
 */
internal suspend fun rejectOrder(client: KhaiCounterClient, order: OrderRequest, reasonCode: MutableState<String>, note: MutableState<String>, soldOut: MutableState<Set<UUID>>) {
    // Only the IngredientFinished reason sends sold-out products; every other code sends an empty
    // set, whatever is selected.
    client.reject(
        id = order.orderRequestId,
        code = reasonCode.value,
        note = note.value,
        soldOut = if (reasonCode.value == "IngredientFinished") soldOut.value else emptySet(),
    )
}
