package com.garnevel.retail.lite.apporders

import com.garnevel.core.wire.JsonCodec
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persistent queue of app-order signals (handovers and till toggles), stored
 * as JSON through [AppOrderOutboxStorage] and replayed against
 * [LiteAppOrdersApi] by [drain].
 */
class AppOrderOutbox(private val storage: AppOrderOutboxStorage) {

    /**
     * Guards each read-modify-write of storage. The drain Mutex is held across suspending API
     * calls, which synchronized cannot span.
     */
    private val lock = Any()

    // Only one drain runs at a time.
    private val sending: Mutex = Mutex()

    fun items(): List<AppOrderOutboxItem> = synchronized(lock) { decode(storage.read()) }

    /**
     * Queues [item], replacing an older entry of the same kind: at most one
     * pending till toggle per store and one handover per request.
     */
    fun add(item: AppOrderOutboxItem) = synchronized(lock) {
        // The replaced entry is dropped and the new one appended, so it moves to the back of the
        // replay order.
        val items = decode(storage.read()).filterNot { existing ->
            when {
                item is AppOrderOutboxItem.Handover && existing is AppOrderOutboxItem.Handover ->
                    existing.orderRequestId == item.orderRequestId
                item is AppOrderOutboxItem.Till && existing is AppOrderOutboxItem.Till ->
                    existing.storeId == item.storeId
                else -> false
            }
        }
        storage.write(encode(items + item))
    }

    /**
     * Receipts whose handover is still queued, keyed by request id — both the
     * not-yet-drained and the refused ones.
     */
    fun pendingHandovers(): Map<UUID, String> = items().filterIsInstance<AppOrderOutboxItem.Handover>()
        .associate { it.orderRequestId to it.receiptNo }

    /**
     * The handovers the app refused; a subset of [pendingHandovers].
     */
    fun refusedHandovers(): Map<UUID, String> = items().filterIsInstance<AppOrderOutboxItem.Handover>()
        .filter { it.refused }
        .associate { it.orderRequestId to it.receiptNo }

    /**
     * Clears [AppOrderOutboxItem.Handover.refused] for the given request, so the
     * next [drain] sends the handover again.
     */
    fun retry(id: UUID) = synchronized(lock) {
        // An unknown id leaves every entry unchanged, though storage is still rewritten.
        val items = decode(storage.read())
        storage.write(encode(items.map {
            if (it is AppOrderOutboxItem.Handover && it.orderRequestId == id) it.copy(refused = false) else it
        }))
    }

    /**
     * Replays pending items against the app, in order, and returns the
     * [LiteAppOrderRefused] refusals met on the way.
     *
     * A refused handover is parked (flagged refused) and the drain goes on; a
     * refused till toggle is dropped. Any other failure stops the drain and
     * leaves the remaining items queued.
     */
    suspend fun drain(api: LiteAppOrdersApi): List<Pair<AppOrderOutboxItem, LiteAppOrderRefused>> = sending.withLock {
        val refusals = mutableListOf<Pair<AppOrderOutboxItem, LiteAppOrderRefused>>()
        // Works on a snapshot; items added meanwhile wait for the next drain.
        for (item in items()) {
            // Parked handovers are only sent again after retry() clears the flag.
            if (item is AppOrderOutboxItem.Handover && item.refused) continue
            val outcome = when (item) {
                // Only an echo of the same request with the receipt confirmed counts
                // as delivered; otherwise the item stays queued.
                is AppOrderOutboxItem.Handover -> api.handover(item.orderRequestId, item.receiptNo, item.staff).map { echo ->
                    echo.orderRequestId == item.orderRequestId && AppOrderLogic.handoverConfirmed(echo, item.receiptNo)
                }
                is AppOrderOutboxItem.Till -> api.till(item.storeId, item.open).map { true }
            }
            when (val error = outcome.exceptionOrNull()) {
                // An unconfirmed echo keeps the item queued but, unlike a failure, lets the drain
                // go on to later items.
                null -> if (outcome.getOrNull() != true) continue
                is LiteAppOrderRefused -> {
                    refusals += item to error
                    if (item is AppOrderOutboxItem.Handover) {
                        replace(item, item.copy(refused = true))
                        continue
                    }
                }
                else -> break
            }
            // A refused till toggle falls through to here and is dropped, as is any delivered
            // item.
            remove(item)
        }
        refusals
    }

    private fun replace(item: AppOrderOutboxItem.Handover, updated: AppOrderOutboxItem.Handover) = synchronized(lock) {
        val items = decode(storage.read())
        // If the entry changed since the snapshot nothing matches and the write leaves the list as
        // it was.
        storage.write(encode(items.map { if (it == item) updated else it }))
    }

    private fun remove(item: AppOrderOutboxItem) = synchronized(lock) {
        val items = decode(storage.read())
        // Matching is by equality, so an entry that add() replaced while its send was in flight
        // differs from the snapshot and stays queued.
        storage.write(encode(items.filterNot { it == item }))
    }

    /**
     * UUIDs are stored as strings, and a null staff is written as JSON null, which decode reads
     * back as null.
     */
    private fun encode(items: List<AppOrderOutboxItem>): String =
        JsonCodec.mapper.writeValueAsString(items.map { item ->
            when (item) {
                is AppOrderOutboxItem.Handover -> mapOf(
                    "Kind" to "Handover",
                    "OrderRequestId" to item.orderRequestId.toString(),
                    "ReceiptNo" to item.receiptNo,
                    "Staff" to item.staff,
                    "Refused" to item.refused,
                )
                is AppOrderOutboxItem.Till -> mapOf(
                    "Kind" to "Till",
                    "StoreId" to item.storeId.toString(),
                    "Open" to item.open,
                )
            }
        })

    private fun decode(json: String?): List<AppOrderOutboxItem> {
        if (json.isNullOrBlank()) return emptyList()
        // Unreadable storage reads as empty, and the next write overwrites it.
        val node = runCatching { JsonCodec.mapper.readTree(json) }.getOrNull() ?: return emptyList()
        if (!node.isArray) return emptyList()
        // Entries that fail to parse are skipped; any later write drops them for good.
        return node.mapNotNull { item ->
            runCatching {
                when (item["Kind"]?.asText()) {
                    "Handover" -> AppOrderOutboxItem.Handover(
                        orderRequestId = UUID.fromString(item["OrderRequestId"].asText()),
                        receiptNo = item["ReceiptNo"].asText(),
                        staff = item["Staff"]?.takeUnless { it.isNull }?.asText(),
                        // A missing flag reads as false.
                        refused = item.path("Refused").asBoolean(),
                    )
                    "Till" -> AppOrderOutboxItem.Till(
                        storeId = UUID.fromString(item["StoreId"].asText()),
                        open = item["Open"].asBoolean(),
                    )
                    else -> null // unknown kind: skipped
                }
            }.getOrNull()
        }
    }
}
