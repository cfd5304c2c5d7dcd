/*
 * Prints kitchen chits for placed orders by handing them to a shared KitchenChitSink, which gets
 * printer configs through a lambda over a cache that print fills on demand.
 */
package com.garnevel.feature.waiter.printing

import com.garnevel.core.fnbui.KitchenChitSink
import com.garnevel.core.fnbui.KitchenRouting
import com.garnevel.core.hardware.PrinterSpooler
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.PrinterConfig
import com.garnevel.core.model.PrinterTargetRef
import java.time.ZoneId

/**
 * Thin waiter facade over the shared [KitchenChitSink].
 */
class WaiterChitPrinter(
    routing: () -> KitchenRouting,
    receiptTarget: () -> PrinterTargetRef,
    spooler: PrinterSpooler,
    private val fetchConfigs: suspend () -> List<PrinterConfig>?,
    onPrintFailed: (orderId: String, message: String) -> Unit = { _, _ -> },
    language: () -> String,
    zone: () -> ZoneId? = { null },
) {
    // An empty list means not loaded yet; a null or empty fetch leaves it empty, so the next print
    // fetches again.
    @Volatile private var cachedConfigs: List<PrinterConfig> = emptyList()

    // The configs lambda reads the field at each call, so configs loaded later still reach the
    // sink.
    private val sink = KitchenChitSink(
        routing = routing,
        receiptTarget = receiptTarget,
        spooler = spooler,
        printerConfigs = { cachedConfigs },
        onPrintFailed = onPrintFailed,
        language = language,
        zone = zone,
    )

    /** Prints the chits of the placed orders, loading printer configs while none are cached. */
    suspend fun print(
        placedOrders: List<KitchenOrder>,
        kitchens: List<Kitchen>,
    ) {
        // An empty batch returns before any config fetch.
        if (placedOrders.isEmpty()) return
        if (cachedConfigs.isEmpty()) cachedConfigs = fetchConfigs() ?: emptyList()
        sink.print(placedOrders, kitchens)
    }
}
