package com.garnevel.core.sync

import com.garnevel.core.data.TableSessionStore
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.TableSession
import com.garnevel.core.wire.JsonCodec
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.UUID

/**
 * Pulls recent table sessions from the backend and adopts only those absent from the
 * local push queue.
 */
class TableSessionPullClient(
    baseUrl: String,
    private val token: String,
    private val sessions: TableSessionStore,
    private val http: OkHttpClient,
) {
    /**
     * Removing trailing slashes avoids a double slash before "/api".
     */
    private val base = baseUrl.trimEnd('/')

    /**
     * Fetch up to [top] recent sessions and upsert each as a remote-pulled Synced row,
     * EXCEPT any whose id has pending local work or whose table is not in [tablesInStore]
     * (when that set is non-empty). Returns the number adopted, or null if the fetch or the
     * pending-queue read failed.
     */
    fun pull(tablesInStore: Set<UUID> = emptySet(), top: Int = DEFAULT_TOP): Int? {
        val remote = fetch(top) ?: return null
        // If pendingPush() throws, nothing is adopted, since unsent local work cannot be
        // protected.
        val protectedIds = runCatching { sessions.pendingPush().map { it.tableSessionId }.toSet() }
            .getOrElse { return null }
        var adopted = 0
        for (session in remote) {
            if (session.tableSessionId in protectedIds) continue // local is ahead
            // An empty tablesInStore means no table filtering.
            if (tablesInStore.isNotEmpty() && session.diningTableId !in tablesInStore) continue
            // Adoption is best-effort: skip any single session that cannot be adopted and
            // let the rest proceed.
            runCatching {
                sessions.upsert(session.copy(syncStatus = SyncStatus.Synced, lastSyncDirection = SyncDirection.Pull))
            }.onSuccess { adopted++ }
        }
        return adopted
    }

    private fun fetch(top: Int): List<TableSession>? = try {
        val request = Request.Builder()
            .url("$base/api/table-sessions/recent?\$top=$top")
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/json")
            .get()
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            val body = response.body?.string().orEmpty()
            // A blank body is treated as no sessions, so pull returns 0 instead of null.
            if (body.isBlank()) {
                emptyList()
            } else {
                val root = JsonCodec.mapper.readTree(body)
                // The body is either an object wrapping the list under "value" or a bare JSON
                // array.
                val array = if (root.has("value")) root.get("value") else root
                // Elements that fail to decode are dropped one by one rather than failing the
                // whole fetch.
                array.mapNotNull { node ->
                    runCatching { JsonCodec.decodeTableSession(JsonCodec.mapper.writeValueAsString(node)) }.getOrNull()
                }
            }
        }
    } catch (_: Throwable) {
        // Any failure, including a non-2xx status, yields null, so callers can tell it apart from
        // zero sessions adopted.
        null
    }

    private companion object { const val DEFAULT_TOP = 200 }
}
