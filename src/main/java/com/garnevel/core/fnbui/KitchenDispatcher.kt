package com.garnevel.core.fnbui

import android.content.SharedPreferences
import com.garnevel.core.hardware.PrintOutcome
import com.garnevel.core.hardware.PrinterSpooler
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.KitchenOrderItem
import com.garnevel.core.model.KitchenOrderKind
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PrinterConfig
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.core.model.ServiceMode
import com.garnevel.core.model.Ticket
import com.garnevel.core.wire.JsonCodec
import com.garnevel.feature.kitchen.KitchenRouter
import com.garnevel.feature.printing.EscPosReceiptRenderer
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Routes ticket lines to kitchen stations with [KitchenRouter], prints the per-station
 * [KitchenOrder]s through [KitchenChitSink] (or one chit on the receipt printer when no station takes
 * them), and drains the orders in the background. Stations and printer configs are cached in
 * [SharedPreferences] and refreshed by [refresh].
 */
class KitchenDispatcher(
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val kitchenTypeFor: (UUID) -> String?,
    /** True when the product is a counter goods line and so must not take the untagged fallback
     *  ring; an explicit kitchen type for the line or product still wins. */
    private val isCounterGoods: (UUID) -> Boolean = { false },
    private val storeId: () -> UUID,
    private val fetchKitchens: suspend () -> List<Kitchen>?,
    private val fetchPrinterConfigs: suspend () -> List<PrinterConfig>?,
    private val drainKitchenOrders: suspend (List<KitchenOrder>) -> Unit,
    private val now: () -> OffsetDateTime,
    private val newId: () -> UUID,
    /** Resolved station routing, including the default for untagged lines. */
    private val routing: () -> KitchenRouting = { KitchenRouting() },
    /** The store receipt printer to fall back to when no station takes a server-fired chit, or `null`
     *  when there is no receipt printer either. */
    private val receiptTarget: () -> PrinterTargetRef? = { null },
    private val spooler: PrinterSpooler,
    private val onPrintFailed: (station: String, reason: String) -> Unit = { _, _ -> },
    private val language: () -> String = { "en" },
    private val zone: () -> ZoneId? = { null },
    private val onPrintFailure: ((KitchenPrintFailure) -> Unit)? = null,
) {
    /** Where a server-fired chit was sent. */
    enum class ServerFiredChit { Stations, ReceiptPrinter, None }
    private companion object {
        const val KEY_KITCHENS = "kitchen_cache"
        const val KEY_PRINTERS = "printer_config_cache"
    }

    /** Cached kitchen type for untagged lines; recomputed after [routingChanged]. */
    @Volatile private var fallbackKnown = false
    @Volatile private var fallbackType: String? = null

    // Kitchen chits sent per order key, kept in memory so [reprint] prints exactly what went out.
    private val dispatched = LinkedHashMap<UUID, List<KitchenOrder>>()

    /**
     * Data-destroying reset: removes the cached station list, station printers, fallback type, and
     * this device's per-order re-print store.
     */
    fun clear() {
        // commit() writes synchronously, so the cached stations and printers are gone from storage
        // before clear() returns; the in-memory re-print store and fallback cache are reset after.
        prefs.edit().remove(KEY_KITCHENS).remove(KEY_PRINTERS).commit()
        dispatched.clear()
        fallbackType = null
        fallbackKnown = false
    }

    /** Fetch the station list and its printer configs; a null fetch keeps the cache. */
    suspend fun refresh() {
        // A null fetch leaves the stored list alone, but an empty list is saved and empties the
        // cache.
        fetchKitchens()?.let {
            saveKitchens(it)
        }
        fetchPrinterConfigs()?.let {
            savePrinterConfigs(it)
        }
        // Runs even when both fetches returned null, so the fallback type is always recomputed on
        // next use.
        routingChanged()
    }

    /**
     * The kitchen type untagged lines fall back to, or null when there is none. Cached until
     * [routingChanged].
     */
    fun fallbackKitchenType(): String? {
        // A null result is cached too, so "no fallback" is not recomputed on every call;
        // fallbackType is written before the flag is set.
        if (!fallbackKnown) {
            fallbackType = untaggedKitchenType(routing(), cachedKitchens())
            fallbackKnown = true
        }
        return fallbackType
    }

    fun fallbackFor(productId: UUID): String? =
        if (goods(productId)) null else fallbackKitchenType()

    // Precedence: the line's own type, then the product's type, then the fallback unless the
    // product is counter goods. Blank strings count as absent at each step.
    private fun lineRingType(line: LineItem, fallbackType: String?): String? =
        line.kitchenType?.ifBlank { null } ?: kitchenTypeFor(line.productId)?.ifBlank { null }
            ?: fallbackType?.takeIf { !goods(line.productId) }

    fun routingChanged() { fallbackKnown = false }

    // If isCounterGoods throws, the product is treated as not goods and may take the fallback
    // ring.
    internal fun goods(productId: UUID): Boolean = runCatching { isCounterGoods(productId) }.getOrDefault(false)

    fun kitchens(): List<Kitchen> = cachedKitchens()

    fun requiresKitchenDispatch(line: LineItem): Boolean =
        lineRingType(line, fallbackKitchenType()) != null

    fun unroutableItems(ticket: Ticket): List<LineItem> {
        val kitchens = cachedKitchens()
        val current = routing()
        val untagged = untaggedKitchenType(current, kitchens)
        // The flag is true when an untagged kitchen id is configured but resolves to no kitchen
        // type.
        return unroutableKitchenItems(ticket, kitchens, untagged,
            current.untaggedKitchenId != null && untagged == null, kitchenTypeFor, ::goods)
    }

    /**
     * Routes the ticket's station lines through [KitchenRouter], persists the resulting orders via
     * `persistBeforeOutput`, prints the ones `claimForPrint` claims and drains all of them in the
     * background. Returns the ticket's lines with their kitchen types and routing updates applied.
     */
    fun dispatch(
        ticket: Ticket,
        tableNo: String?,
        orderKey: UUID? = null,
        waiterName: String? = null,
        claimForPrint: (List<KitchenOrder>) -> Set<UUID> = { orders -> orders.mapTo(linkedSetOf()) { it.kitchenOrderId } },
        onPrintFailedOrders: (List<KitchenOrder>) -> Unit = {},
        onPaperResult: (KitchenPaperResult) -> Unit = {},
        persistBeforeOutput: (List<KitchenOrder>, List<LineItem>) -> Unit = { _, _ -> },
    ): List<LineItem> {
        val kitchens = cachedKitchens()
        // With no cached stations nothing is persisted, printed or drained, and the lines come
        // back unchanged.
        if (kitchens.isEmpty()) return ticket.items
        // Computed fresh here rather than through fallbackKitchenType(), so a stale cached
        // fallback does not affect routing.
        val tagged = untaggedKitchenType(routing(), kitchens)
        val routableTicket = ticket.copy(items = ticket.items.map { line ->
            val type = lineRingType(line, tagged)
            if (type == null) line else line.copy(kitchenType = type)
        })
        val routed = KitchenRouter.route(
            ticket = routableTicket,
            tableNumber = tableNo,
            kitchenByType = { type -> kitchens.firstOrNull { it.kitchenType.equals(type, ignoreCase = true) } },
            now = now(),
            newKitchenOrderId = newId,
        ).let { r -> r.copy(orders = r.orders.map { it.copy(waiterName = waiterName) }) }
        if (routed.orders.isNotEmpty()) {
            // Orders are persisted before anything is stored for re-print, printed or drained.
            persistBeforeOutput(routed.orders, routed.updatedItems)
            // Appends, so every fire under the same order key stays available to reprint.
            if (orderKey != null) dispatched[orderKey] = (dispatched[orderKey].orEmpty() + routed.orders)
            val refs = claimForPrint(routed.orders)
            // Only claimed orders go to paper, but every routed order is still drained below.
            val printable = routed.orders.filter { it.kitchenOrderId in refs }
            if (printable.isNotEmpty()) printChits(printable, onPaperResult) { failed, _ -> onPrintFailedOrders(failed) }
            // Drain failures are swallowed; the chits have already printed and the orders were
            // persisted above.
            scope.launch(Dispatchers.IO) { runCatching { drainKitchenOrders(routed.orders) } }
        }
        val routedById = routed.updatedItems.associateBy { it.lineItemId }
        // Lines the router did not update still carry the kitchen type stamped above.
        return routableTicket.items.map { line ->
            routedById[line.lineItemId] ?: line
        }
    }

    /**
     * Prints a server-fired kitchen chit: to the stations when any line routes to one, otherwise as
     * one chit on the receipt printer. Returns where the chit went.
     */
    fun printServerFired(
        ticket: Ticket,
        heading: String,
        onResult: (KitchenPaperResult) -> Unit = {},
    ): ServerFiredChit {
        val kitchens = cachedKitchens()
        if (kitchens.isNotEmpty()) {
            val tagged = untaggedKitchenType(routing(), kitchens)
            val items = ticket.items.map { line ->
                val type = lineRingType(line, tagged)
                if (type == null) line else line.copy(kitchenType = type)
            }
            val routed = KitchenRouter.route(
                ticket = ticket.copy(items = items), tableNumber = null,
                kitchenByType = { type -> kitchens.firstOrNull { it.kitchenType.equals(type, ignoreCase = true) } },
                now = now(),
                newKitchenOrderId = newId,
            )
            if (routed.orders.isNotEmpty()) {
                // Replaces rather than appends, unlike dispatch: a reprint by ticket id gives only
                // the latest server-fired chits.
                dispatched[ticket.ticketId] = routed.orders
                printChits(routed.orders, onResult)
                return ServerFiredChit.Stations
            }
        }
        // With no receipt printer, nothing is stored for re-print and the caller gets
        // NotConfigured.
        val target = receiptTarget() ?: run {
            onResult(KitchenPaperResult.NotConfigured)
            return ServerFiredChit.None
        }
        // No station took the lines: one pass-through chit for the whole ticket on the receipt printer.
        val cafeteria = KitchenOrder(
            kitchenOrderId = ticket.ticketId,
            ticketId = ticket.ticketId, ticketNo = ticket.no, callNo = ticket.callNo,
            customerName = ticket.customerName.ifBlank { null },
            serviceMode = ServiceMode.Takeaway,
            sentAt = ticket.timestamp,
            items = ticket.items.map {
                // A line with no description prints with an empty name.
                KitchenOrderItem(it.lineItemId, it.productId, it.description ?: "", it.quantity, it.notes, modifiers = it.addOnItems)
            },
        )
        // The pass-through chit uses the ticket id as its kitchen order id, so a reprint by ticket
        // id prints it again.
        dispatched[ticket.ticketId] = listOf(cafeteria)
        val block = EscPosReceiptRenderer(language(), zone = zone).renderKitchenOrder(cafeteria, heading, target.columns)
        spooler.submit(target, listOf(block)) { outcome ->
            onResult(if (outcome is PrintOutcome.Failed) KitchenPaperResult.Failed else KitchenPaperResult.Printed)
            if (outcome is PrintOutcome.Failed) {
                // onPrintFailed is used only when onPrintFailure is null; when onPrintFailure is
                // set, invoke returns Unit and the elvis branch is skipped.
                onPrintFailure?.invoke(
                    KitchenPrintFailure(heading, outcome.reason, outcome.cause, true),
                ) ?: onPrintFailed(heading, outcome.reason)
            }
        }
        return ServerFiredChit.ReceiptPrinter
    }

    /** Re-print the kitchen chits already sent for this order. */
    fun reprint(orderKey: UUID): Boolean = reprint(orderKey) {}

    fun reprint(orderKey: UUID, onPaperResult: (KitchenPaperResult) -> Unit): Boolean {
        // Only Normal orders are re-printed; orders of any other kind in the store are skipped.
        val cached = dispatched[orderKey].orEmpty().filter { it.kind == KitchenOrderKind.Normal }
        if (cached.isEmpty()) return false
        printChits(cached, onPaperResult)
        return true
    }

    /**
     * Records the orders not yet known for [orderKey] in the re-print store (matched by kitchen order
     * id) and prints all given orders.
     */
    fun adoptAndPrint(
        orderKey: UUID?,
        orders: List<KitchenOrder>,
        onFailed: (List<KitchenOrder>) -> Unit = {},
    ) {
        if (orders.isEmpty()) return
        if (orderKey != null) {
            val existing = dispatched[orderKey].orEmpty()
            // Deduplicated by kitchenOrderId, so adopting the same orders twice stores them once.
            // Every given order is still printed, including ones already known.
            val missing = orders.filter { incoming -> existing.none { it.kitchenOrderId == incoming.kitchenOrderId } }
            if (missing.isNotEmpty()) dispatched[orderKey] = existing + missing
        }
        printChits(orders) { failed, _ -> onFailed(failed) }
    }

    /** Forget the chits cached for an order key. */
    fun forget(orderKey: UUID) { dispatched.remove(orderKey) }

    /**
     * Prints the void chit for a cancelled line's station via [cancellationFor] and drains it in the
     * background.
     */
    fun dispatchCancellation(
        ticket: Ticket,
        line: LineItem,
        quantity: BigDecimal,
        tableNo: String?,
        waiterName: String? = null,
    ) {
        val chit = cancellationFor(ticket, line, quantity, tableNo, waiterName) ?: return
        printCancellation(chit)
        scope.launch(Dispatchers.IO) { runCatching { drainKitchenOrders(listOf(chit)) } }
    }

    /**
     * Build (without printing) the station [KitchenOrder] for a voided line. Returns null when the
     * line resolves to no kitchen type or to an unknown station type.
     */
    fun cancellationFor(
        ticket: Ticket,
        line: LineItem,
        quantity: BigDecimal,
        tableNo: String?,
        waiterName: String? = null,
    ): KitchenOrder? {
        val kitchens = cachedKitchens()
        val type = lineRingType(line, untaggedKitchenType(routing(), kitchens)) ?: return null
        // Station types match case-insensitively, and the first matching station wins.
        val kitchen = kitchens.firstOrNull { it.kitchenType.equals(type, ignoreCase = true) } ?: return null
        val stamped = line.copy(kitchenType = type)
        return KitchenRouter.cancellationFor(
            ticket = ticket, line = stamped, quantity = quantity, kitchenId = kitchen.kitchenId,
            tableNumber = tableNo, now = now(), newKitchenOrderId = newId,
        ).copy(waiterName = waiterName)
    }

    /** Send a station void chit to its printer (no result or failure callback). */
    fun printCancellation(order: KitchenOrder) {
        // No result or failure callback, so a failed void chit is reported only through the sink's
        // own failure handling.
        printChits(listOf(order))
    }

    /** Prints the given kitchen order as it is. */
    fun printSavedOnlineDocument(order: KitchenOrder, onResult: (KitchenPaperResult) -> Unit) {
        printChits(listOf(order), onResult)
    }

    // ---- internals ---------------------------------------------------------------------------

    // Rendering, spooling and failure reporting for station chits live in KitchenChitSink.
    private val sink = KitchenChitSink(
        routing = { routing() },
        receiptTarget = { receiptTarget() },
        spooler = spooler,
        printerConfigs = { cachedPrinterConfigs() },
        onPrintFailed = { station, reason -> onPrintFailed(station, reason) },
        language = { language() },
        zone = { zone() },
        onPrintFailure = onPrintFailure,
    )

    private fun printChits(
        orders: List<KitchenOrder>,
        onResult: (KitchenPaperResult) -> Unit = {},
        onGroupFailed: (List<KitchenOrder>, String) -> Unit = { _, _ -> },
    ) = sink.print(orders = orders, kitchens = cachedKitchens(), onGroupFailed = onGroupFailed, onResult = onResult)

    /** Best-effort station routing seeded from the cached printer configs and stations. */
    fun seedRouting(): KitchenRouting = seedRoutingFromLegacy(cachedPrinterConfigs(), cachedKitchens())

    // Decoded from preferences on every call and filtered by the current storeId, so a store
    // switch takes effect without a refresh.
    private fun cachedKitchens(): List<Kitchen> =
        stationsForStore(decodeArray(KEY_KITCHENS, JsonCodec::decodeKitchen), storeId())

    private fun cachedPrinterConfigs(): List<PrinterConfig> =
        printerConfigsForStore(decodeArray(KEY_PRINTERS, JsonCodec::decodePrinterConfig), storeId())

    // ---- JSON-array SharedPreferences cache ----
    private fun saveKitchens(list: List<Kitchen>) = saveArray(KEY_KITCHENS, list.map(JsonCodec::encodeKitchen))
    private fun savePrinterConfigs(list: List<PrinterConfig>) = saveArray(KEY_PRINTERS, list.map(JsonCodec::encodePrinterConfig))

    private fun saveArray(key: String, encoded: List<String>) {
        // apply() updates the in-memory preferences at once, so the reads straight after in
        // refresh() see the new list.
        prefs.edit().putString(key, JsonCodec.encodeBodies(encoded)).apply()
    }

    private fun <T> decodeArray(key: String, decode: (String) -> T?): List<T> {
        val raw = prefs.getString(key, null) ?: return emptyList()
        // Entries that fail to decode are dropped one by one, and the rest of the list is kept.
        return JsonCodec.decodeBodies(raw).mapNotNull { runCatching { decode(it) }.getOrNull() }
    }

}
