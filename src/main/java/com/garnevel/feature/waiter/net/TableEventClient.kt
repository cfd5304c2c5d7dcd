package com.garnevel.feature.waiter.net

import java.util.UUID
import okhttp3.OkHttpClient

/**
 * Raises a floor-state event for a table via `POST /api/fnb/table-events`, sending a
 * small `storeId`/`tableId`/`type` JSON body.
 *
 * We hand-build the JSON body with Jackson (just these three string fields) rather than
 * coupling the client to a backend DTO.
 */
class TableEventClient(
    baseUrl: String,
    token: String,
    http: OkHttpClient = OkHttpClient(),
) : WaiterRestClient(baseUrl, token, http) {

    /**
     * UUIDs go in their string form, so the body holds only string fields.
     */
    suspend fun raise(storeId: UUID, tableId: UUID, type: TableEventType): Result<Unit> {
        val body = mapper.createObjectNode().apply {
            put("storeId", storeId.toString())
            put("tableId", tableId.toString())
            // The enum constant's name is sent verbatim as the wire value.
            put("type", type.name)
        }.let(mapper::writeValueAsString)
        val req = builder("$base/api/fnb/table-events")
            .post(jsonBody(body))
        return sendUnit(req)
    }
}
