package com.garnevel.core.fnbui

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
