package com.garnevel.core.fnbui

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.LineItem
import com.garnevel.core.model.PrinterConfig
import com.garnevel.core.model.PrinterRole
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.core.model.Ticket
import java.util.UUID

/** Maps kitchen routes to their print destinations. */
data class KitchenRouting(
    val isConfigured: Boolean = false,
    /** Printers available for kitchen routing. */
    val printers: List<KitchenPrinter> = emptyList(),
    /** Kitchen-route id → its print route. */
    val byKitchenId: Map<UUID, KitchenDestination> = emptyMap(),
    /** Per-printer flag: print that printer's order tickets into one combined chit. */
    val combineByPrinter: Map<String, Boolean> = emptyMap(),
    /** The kitchen route used for untagged courses, or null if there is none. */
    val untaggedKitchenId: UUID? = null,
) {
    /** The print route for a concrete [kitchenId], or [KitchenDestination.None] if unmapped. */
    fun destinationFor(kitchenId: UUID): KitchenDestination =
        byKitchenId[kitchenId] ?: KitchenDestination.None

    /**
     * Null when no printer has this id; with duplicate ids the first one wins.
     */
    fun printer(printerId: String): KitchenPrinter? =
        printers.firstOrNull { it.id == printerId }

    /** The kitchen-route ids that print to [printerKey] — a physical printer, or
     *  [RECEIPT_KEY] for the receipt printer. */
    fun stationsOn(printerKey: String): List<UUID> = byKitchenId
        .filterValues {
            // As an expression this when must cover every destination kind, so a new kind will not
            // compile until it is handled here.
            when (it) {
                KitchenDestination.ReceiptPrinter -> printerKey == RECEIPT_KEY
                is KitchenDestination.Printer -> it.printerId == printerKey
                // An unmapped route never matches any key, including RECEIPT_KEY.
                KitchenDestination.None -> false
            }
        }
        .keys
        .toList()

    /** Does [printerKey] print a combined chit for its order tickets? Only when the flag
     *  is set and it actually carries more than one route. */
    fun combines(printerKey: String): Boolean =
        combineByPrinter[printerKey] == true && stationsOn(printerKey).size > 1

    /** Narrow this routing to only the [stations] given, clearing any
     *  [untaggedKitchenId] that points outside them. An empty [stations] is
     *  "no cap — see everything", i.e. a no-op. */
    fun prunedTo(stations: Collection<UUID>): KitchenRouting {
        // Returns the same instance rather than a copy.
        if (stations.isEmpty()) return this
        val keep = stations.toSet()
        val pruned = byKitchenId.filterKeys { it in keep }
        // A null untagged route stays null; otherwise it survives only if kept.
        val pruneUntagged = untaggedKitchenId?.takeIf { it in keep }
        // Returns the same instance when nothing was dropped, e.g. keeping {A, B} from a map of
        // {A, B}.
        return if (pruned.size == byKitchenId.size && pruneUntagged == untaggedKitchenId) this
        else copy(byKitchenId = pruned, untaggedKitchenId = pruneUntagged)
    }

    companion object {
        /** Sentinel printer key for the receipt printer in a routing map. */
        const val RECEIPT_KEY = "receipt"
    }
}

/**
 * Resolves the print-time kitchen target for [kitchenId] from a [KitchenRouting]. Returns null when
 * nothing should be printed.
 *
 *  - Printer(id)     -> that printer's target with its combine policy (null if the id is dangling).
 *  - ReceiptPrinter  -> [receiptTarget] with the receipt-combine policy (null if no receipt target).
 *  - None            -> null (no kitchen copy).
 */
fun resolveChitTarget(
    routing: KitchenRouting,
    kitchenId: UUID,
    receiptTarget: PrinterTargetRef?,
): ResolvedChitTarget? = when (val dest = routing.destinationFor(kitchenId)) {
    is KitchenDestination.None -> null
    is KitchenDestination.ReceiptPrinter ->
        receiptTarget?.let { ResolvedChitTarget("receipt", it, routing.combines("receipt")) }
    is KitchenDestination.Printer ->
        routing.printer(dest.printerId)?.let {
            // The combine policy is looked up by printer id. The receipt printer uses the fixed
            // key "receipt" instead.
            ResolvedChitTarget(it.id, it.target, routing.combines(it.id))
        }
}

/**
 * The store guard for kitchen stations. A real store scope keeps stations tagged with that store or
 * with the zero store; a null/zero scope returns the unfiltered list.
 */
fun stationsForStore(kitchens: List<Kitchen>, storeId: UUID?): List<Kitchen> {
    // Kitchens tagged with the zero store are shared, so every store scope keeps them.
    if (storeId != null && storeId != EMPTY_UUID) {
        return kitchens.filter { it.storeId == storeId || it.storeId == EMPTY_UUID }
    }
    return kitchens
}

/**
 * The store guard for printer configs. With a real store scope, global (null store), zero-id and
 * in-store rows are kept; a null/zero scope returns the unfiltered list.
 */
fun printerConfigsForStore(configs: List<PrinterConfig>, storeId: UUID?): List<PrinterConfig> {
    if (storeId != null && storeId != EMPTY_UUID) {
        // Configs with a null store count as global here too, unlike kitchens, which have only the
        // zero-id form.
        return configs.filter { it.storeId == null || it.storeId == EMPTY_UUID || it.storeId == storeId }
    }
    return configs
}

/**
 * The `kitchen_type` of the kitchen pinned as [KitchenRouting.untaggedKitchenId], or null when there
 * is no pin, the pinned kitchen is not in [kitchens], or its type is blank.
 */
fun untaggedKitchenType(routing: KitchenRouting, kitchens: List<Kitchen>): String? =
    routing.untaggedKitchenId?.let { pin ->
        kitchens.firstOrNull { it.kitchenId == pin }?.kitchenType?.takeIf { it.isNotBlank() }
    }

/**
 * Returns the ticket lines that cannot be routed to any kitchen station (empty == nothing
 * unroutable).
 *
 * A line's bucket is its own kitchen type, else the product's kitchen type, else (unless the
 * product is counter goods) [fallbackType]. A line with a bucket is unroutable when no kitchen
 * publishes that type. A line without a bucket is unroutable only when [configuredFallbackMissing]
 * is set and it is not counter goods.
 */
fun unroutableKitchenItems(
    ticket: Ticket,
    kitchens: List<Kitchen>,
    fallbackType: String?,
    configuredFallbackMissing: Boolean,
    productKitchenType: (UUID) -> String?,
    isCounterGoods: (UUID) -> Boolean = { false },
): List<LineItem> = ticket.items.filter { item ->
    val type = item.kitchenType?.takeIf { it.isNotBlank() }
        ?: productKitchenType(item.productId)?.takeIf { it.isNotBlank() }
    // Counter goods are only considered for untyped lines; they never take the fallback bucket.
    val counterGoods = type == null && isCounterGoods(item.productId)
    // Example: an untyped, non-counter line with fallbackType "grill" gets bucket "grill". It is
    // unroutable unless some kitchen publishes "Grill", since the match ignores case.
    when (val bucket = type ?: if (counterGoods) null else fallbackType) {
        null -> !counterGoods && configuredFallbackMissing && item.kitchenType.isNullOrBlank()
        else -> kitchens.none { it.kitchenType.equals(bucket, ignoreCase = true) }
    }
}

/**
 * Seed a configured routing from the legacy printer layer:
 *  - Only enabled printers with the Kitchen role become [KitchenPrinter]s; with none, an otherwise
 *    empty configured routing is returned.
 *  - A station whose `printerDeviceId` matches a kitchen printer's device is routed to that printer;
 *    otherwise it is routed to the single kitchen printer if there is exactly one, else left out.
 */
fun seedRoutingFromLegacy(
    configs: List<PrinterConfig>,
    kitchens: List<Kitchen>,
): KitchenRouting {
    val kitchenPrinters = configs.filter { it.role == PrinterRole.Kitchen && it.isEnabled }
    // The result is still marked configured, with no printers and no stations.
    if (kitchenPrinters.isEmpty()) return KitchenRouting(isConfigured = true)
    val printers = kitchenPrinters.mapIndexed { i, c ->
        KitchenPrinter(
            id = c.printerConfigId.toString(),
            label = c.name.ifBlank { "Kitchen printer ${i + 1}" },
            transport = c.connectionType,
            address = c.address,
            columns = c.charactersPerLine,
        )
    }
    // This is non-null only when there is exactly one kitchen printer, so the fallback never
    // guesses between several.
    val only = printers.singleOrNull()
    val stationRows = kitchens.mapNotNull { k ->
        // Resolve the station's device against the kitchen printers; otherwise fall back to the
        // single kitchen printer, and with no resolvable printer the station gets no row.
        val kp = k.printerDeviceId
            ?.let { dev -> kitchenPrinters.firstOrNull { it.posDeviceId == dev } }
            ?.let { cfg -> printers.first { it.id == cfg.printerConfigId.toString() } }
            ?: only ?: return@mapNotNull null
        // The cast widens the value type so the map is Map<UUID, KitchenDestination>, as
        // KitchenRouting expects.
        k.kitchenId to KitchenDestination.Printer(kp.id) as KitchenDestination
    }.toMap()
    return KitchenRouting(
        isConfigured = true,
        printers = printers,
        byKitchenId = stationRows,
    )
}
