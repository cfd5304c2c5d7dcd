package com.garnevel.core.fnbui.deliveryasks

import java.util.UUID

/** The delivery-ask calls this feature needs: list a store's asks and answer one. */
interface DeliveryAsksApi {
    suspend fun deliveryAsks(storeId: UUID): Result<List<DeliveryAsk>>

    /**
     * The fee and ETA are nullable so a decline can pass neither, matching answerBody.
     */
    suspend fun answerDeliveryAsk(
        id: UUID,
        deliver: Boolean,
        feeSen: Int?,
        etaMinutes: Int?,
    ): Result<DeliveryAsk>
}
