package com.garnevel.core.fnbui

import com.garnevel.core.model.KhaiDecision
import com.garnevel.core.model.KhaiSwap
import com.garnevel.core.model.OrderRequest
import java.math.BigDecimal
import java.util.UUID

/**
 * Only refunds, swaps, propose, reject, slip and the four-argument goodwill must be implemented;
 * the rider-cash calls and the longer goodwill forms fall back to defaults.
 */
interface KhaiCounterClient {
    suspend fun refunds(store: UUID): List<OrderRequest>

    suspend fun swaps(store: UUID, product: UUID): List<KhaiSwap>

    suspend fun propose(
        order: OrderRequest,
        lines: List<KhaiDecision>,
        note: String?,
        soldOut: Set<UUID>,
        staff: String,
    )

    suspend fun reject(
        id: UUID,
        code: String,
        note: String?,
        soldOut: Set<UUID>,
    )

    suspend fun slip(id: UUID, bytes: ByteArray, mime: String, staff: String)

    /** Riders que devem caixa a este local. Por padrao, lista vazia. */
    suspend fun riderCash(store: UUID): List<RiderCash> = emptyList()

    /** Confirma o recebimento do caixa do rider. Por padrao, nao faz nada. */
    suspend fun receiveRiderCash(store: UUID, rider: UUID, handover: UUID, staff: String) {}

    /** Cortesia com `staffPin`; por padrao ignora o PIN e reencaminha para a
     *  forma com `clientOperationId`. */
    suspend fun goodwill(
        id: UUID,
        amount: BigDecimal,
        note: String,
        staff: String,
        clientOperationId: UUID,
        staffPin: String?,
    ) {
        // staffPin is dropped here, so an implementation that needs the PIN must override this
        // form itself.
        goodwill(id, amount, note, staff, clientOperationId)
    }

    /** Forma sem `staffPin`; por padrao ignora `clientOperationId` e
     *  reencaminha para a forma mais simples. */
    suspend fun goodwill(
        id: UUID,
        amount: BigDecimal,
        note: String,
        staff: String,
        clientOperationId: UUID,
    ) {
        // clientOperationId is dropped here, so only an override of this form receives it.
        goodwill(id, amount, note, staff)
    }

    /** Forma sem `clientOperationId` nem `staffPin`. */
    suspend fun goodwill(
        id: UUID,
        amount: BigDecimal,
        note: String,
        staff: String,
    )
}
