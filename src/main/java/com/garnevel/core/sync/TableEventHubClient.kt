package com.garnevel.core.sync

import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState
import io.reactivex.rxjava3.core.Single
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SignalR client for table events of one store.
 *
 * Joins the store on the hub, forwards every inbound [TableEvent] with its table id
 * to [onEvent], and keeps the connection alive with a capped exponential backoff.
 * [notifyPeers] pushes events from this device to the hub.
 */
class TableEventHubClient(
    private val baseUrl: String,
    private val accessToken: String?,
    private val scope: CoroutineScope,
    private val onEvent: (TableEvent, UUID?) -> Unit,
    private val log: (String) -> Unit = { },
) {

    private var connection: HubConnection? = null
    private var pump: Job? = null

    @Volatile
    private var storeId: UUID? = null

    // ===== Public API =====

    fun isConnected(): Boolean = connection?.connectionState == HubConnectionState.CONNECTED

    /**
     * Start (or re-point) the connection for this store. Idempotent for the same
     * store-id while its pump is running; a different store tears down + reconnects.
     */
    fun connect(storeId: UUID) {
        // Same store with a running pump keeps the current connection.
        if (this.storeId == storeId && pump?.isActive == true) return

        // disconnect clears storeId, so the new id is set only after it.
        disconnect()
        this.storeId = storeId

        pump = scope.launch(Dispatchers.IO) {
            var backoff = RECONNECT_MIN_MS
            while (isActive) {
                val connected = try {
                    openConnection(storeId)
                } catch (e: Throwable) {
                    log("TableEventHub: connect failed -- ${e.message}")
                    false
                }

                if (connected) {
                    // A successful connect resets the delay, so the next drop retries after 2s.
                    backoff = RECONNECT_MIN_MS
                    // Hold here while healthy; fall through to reconnect on a drop.
                    while (isActive && isConnected()) delay(WATCH_MS)
                    if (isActive) log("TableEventHub: connection dropped, reconnecting")
                }

                // Runs after both a failed connect and a drop, so the delay never holds an open
                // hub.
                synchronized(this@TableEventHubClient) { if (isActive) closeQuietly() }
                if (!isActive) break
                delay(backoff)
                // Delays run 2s, 4s, 8s, 16s, 32s, then stay at the 60s cap.
                backoff = (backoff * 2).coerceAtMost(RECONNECT_MAX_MS)
            }
        }
    }

    /**
     * Send one event to the hub. Best-effort: with no live connection it is dropped.
     * [TableEvent.DinerOrderPlaced] is never sent.
     */
    fun notifyPeers(event: TableEvent, tableId: UUID) {
        if (event == TableEvent.DinerOrderPlaced) return

        val id = storeId ?: return
        val hub = connection?.takeIf { it.connectionState == HubConnectionState.CONNECTED } ?: return
        scope.launch(Dispatchers.IO) {
            try {
                hub.send(event.name, id, tableId)
            } catch (e: Throwable) {
                log("TableEventHub: notify ${event.name} failed -- ${e.message}")
            }
        }
    }

    fun disconnect() = synchronized(this) {
        pump?.cancel()
        pump = null
        storeId = null
        closeQuietly()
    }

    // ===== Connection shape =====

    private suspend fun openConnection(storeId: UUID): Boolean = withContext(Dispatchers.IO) {
        val builder = HubConnectionBuilder.create(hubUrl())
        if (!accessToken.isNullOrBlank()) {
            builder.withAccessTokenProvider(Single.defer { Single.just(accessToken) })
        }
        val hub = builder.build()
        for (event in TableEvent.entries) {
            hub.on(event.name, { entityId -> dispatch(event, entityId) }, String::class.java)
        }

        hub.start().blockingAwait()
        // Stored only after start completes, so isConnected and notifyPeers see this hub only once
        // it is started.
        val owned = synchronized(this@TableEventHubClient) {
            isActive.also { if (it) connection = hub }
        }
        if (!owned) {
            try {
                hub.stop().blockingAwait()
            } catch (_: Throwable) {
                // best-effort close
            }
            return@withContext false
        }
        hub.send("JoinStore", storeId)
        log("TableEventHub: connected, joined store-$storeId")
        true
    }

    /** Called from SignalR's receive callbacks; an unparsable table id is passed on as null. */
    private fun dispatch(event: TableEvent, rawTableId: String?) {
        // A malformed id becomes null instead of throwing.
        val tableId = rawTableId?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        // Handler exceptions are caught here so they stay out of SignalR's receive callback.
        try {
            onEvent(event, tableId)
        } catch (e: Throwable) {
            log("TableEventHub: handler for ${event.name} threw -- ${e.message}")
        }
    }

    private fun closeQuietly() {
        val hub = connection ?: return
        // The field is cleared before stopping, so isConnected reports false and a repeated call
        // returns early.
        connection = null
        try {
            hub.stop().blockingAwait()
        } catch (_: Throwable) {
            // best-effort close
        }
    }

    private fun hubUrl(): String = baseUrl.trimEnd('/') + HUB_PATH

    private companion object {
        const val HUB_PATH = "/hub-till"
        const val RECONNECT_MIN_MS = 2_000L
        const val RECONNECT_MAX_MS = 60_000L
        const val WATCH_MS = 1_000L
    }
}
