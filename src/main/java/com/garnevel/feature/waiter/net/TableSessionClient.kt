package com.garnevel.feature.waiter.net

import com.garnevel.core.model.TableSession
import com.garnevel.core.wire.JsonCodec
import java.util.UUID
import okhttp3.OkHttpClient

/**
 * REST client for table sessions: listing recent sessions, seating a new session,
 * and updating a session in place.
 */
class TableSessionClient(
    baseUrl: String,
    token: String,
    http: OkHttpClient = OkHttpClient(),
) : WaiterRestClient(baseUrl, token, http) {

    /**
     * Pulls up to [top] recent [TableSession] rows from `GET /api/table-sessions/recent`.
     */
    suspend fun recent(top: Int = 200): Result<List<TableSession>> =
        getList(
            "$base/api/table-sessions/recent?\$top=$top",
            JsonCodec::decodeTableSession,
        )

    /**
     * POSTs a new [TableSession] to `/api/table-sessions` and returns the decoded
     * response.
     */
    suspend fun seat(session: TableSession): Result<TableSession?> {
        val req = builder("$base/api/table-sessions")
            .post(jsonBody(JsonCodec.encodeTableSession(session)))
        // The result is the session decoded from the response, not the one passed in.
        return sendOne(req, JsonCodec::decodeTableSession)
    }

    /**
     * Updates an existing [TableSession] in place by its [id].
     */
    suspend fun update(id: UUID, session: TableSession): Result<Unit> {
        // The row is chosen by [id] in the path, and the whole encoded session is sent with PUT.
        val req = builder("$base/api/table-sessions/$id")
            .put(jsonBody(JsonCodec.encodeTableSession(session)))
        // Only success or failure is reported; no response body is decoded.
        return sendUnit(req)
    }
}
