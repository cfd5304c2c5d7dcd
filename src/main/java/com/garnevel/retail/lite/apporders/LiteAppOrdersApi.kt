/*
 * Suspending calls that read or change a store's app-order setup, each returning a Result instead
 * of throwing. Calls keyed by store return the updated LiteAppOrderSettings, so a caller can
 * replace its copy with the returned value. handover and delivered act on a single order request
 * instead.
 */
package com.garnevel.retail.lite.apporders

import com.garnevel.core.model.OrderRequest
import java.util.UUID

interface LiteAppOrdersApi {
    suspend fun settings(storeId: UUID): Result<LiteAppOrderSettings>
    suspend fun save(storeId: UUID, body: LiteAppOrderSave): Result<LiteAppOrderSettings>
    suspend fun pause(storeId: UUID): Result<LiteAppOrderSettings>
    suspend fun resume(storeId: UUID): Result<LiteAppOrderSettings>
    suspend fun uploadQr(storeId: UUID, image: ByteArray, mimeType: String): Result<LiteAppOrderSettings>
    suspend fun till(storeId: UUID, open: Boolean): Result<LiteAppOrderSettings>
    /**
     * receiptNo and staff may be null; on success the Result carries the updated OrderRequest.
     */
    suspend fun handover(orderRequestId: UUID, receiptNo: String?, staff: String?): Result<OrderRequest>
    /** Fails with [UnsupportedOperationException] unless an implementation overrides it. */
    suspend fun delivered(orderRequestId: UUID): Result<Unit> =
        Result.failure(UnsupportedOperationException("delivered"))
}
