/*
 * Turns kitchen orders into printed chits. print resolves a printer target for each order and
 * groups orders that share a target, service mode and kind. It renders one ESC/POS job per group
 * and submits it to the spooler. Each group's outcome, including groups with no target, goes to
 * printCompleted, which tallies results under a lock and calls onResult once, after the last group
 * finishes. Failures are also reported per group through onGroupFailed and through either
 * onPrintFailure or onPrintFailed. When routing is not configured, legacyTarget picks targets from
 * the printer configs.
 */
package com.garnevel.core.fnbui

import com.garnevel.core.hardware.PrintOutcome
import com.garnevel.core.hardware.PrinterSpooler
import com.garnevel.core.model.Kitchen
import com.garnevel.core.model.KitchenOrder
import com.garnevel.core.model.PrinterConfig
import com.garnevel.core.model.PrinterConnectionType
import com.garnevel.core.model.PrinterRole
import com.garnevel.core.model.PrinterTargetRef
import com.garnevel.feature.printing.EscPos
import com.garnevel.feature.printing.EscPosReceiptRenderer
import java.time.ZoneId
import java.util.UUID

class KitchenChitSink(
    private val routing: () -> KitchenRouting,
    private val receiptTarget: () -> PrinterTargetRef?,
    private val spooler: PrinterSpooler,
    private val printerConfigs: () -> List<PrinterConfig>,
    private val onPrintFailed: (station: String, reason: String) -> Unit = { _, _ -> },
    private val language: () -> String = { "en" },
    private val zone: () -> ZoneId? = { null },
    private val onPrintFailure: ((KitchenPrintFailure) -> Unit)? = null,
) {
    fun print(
        orders: List<KitchenOrder>,
        kitchens: List<Kitchen>,
        onGroupFailed: (orders: List<KitchenOrder>, reason: String) -> Unit = { _, _ -> },
        onResult: (KitchenPaperResult) -> Unit = {},
    ) {
        // With no orders there are no groups, so onResult is never called.
        if (orders.isEmpty()) return
        val renderer =
            EscPosReceiptRenderer(fallbackCulture = language(), zone = zone)
        val names = kitchens.associate { it.kitchenId to it.name }
        // Whether the pruned routing is configured picks the resolver, and receiptTarget is read
        // again on each resolve call.
        val liveRouting = routing().prunedTo(kitchens.map { it.kitchenId })
        val resolve: (UUID) -> ResolvedChitTarget? =
            if (liveRouting.isConfigured) {
                { kitchenId -> resolveChitTarget(liveRouting, kitchenId, receiptTarget()) }
            } else {
                { kitchenId -> legacyTarget(kitchens.firstOrNull { it.kitchenId == kitchenId }) }
            }
        // Keys compare by target, service mode and kind, so two orders for one printer but of
        // different kinds print as separate chits.
        val groups =
            orders.groupBy { order ->
                ChitGroupKey(
                    target = resolve(order.kitchenId),
                    serviceMode = order.serviceMode,
                    kind = order.kind,
                )
            }
        val jobResults = ArrayList<KitchenPaperResult>()
        for ((key, groupOrders) in groups) {
            val route = key.target
            // A group with no target still records NotConfigured, so the tally can still reach
            // groups.size.
            if (route == null) {
                printCompleted(jobResults, onResult, groups, KitchenPaperResult.NotConfigured)
                continue
            }
            val columns = EscPos.columnsAtTextSize(route.target.columns)
            val job = renderer.renderKitchenChits(groupOrders, names, columns, route.combined)
            spooler.submit(route.target, job, false) { outcome ->
                if (outcome is PrintOutcome.Failed) {
                    // Orders whose kitchen is missing from names are skipped, so station can be an
                    // empty string.
                    val stationNames = groupOrders.mapNotNull { names[it.kitchenId] }.distinct()
                    val station = stationNames.joinToString(", ")
                    val failure =
                        KitchenPrintFailure(
                            station = station,
                            reason = outcome.reason,
                            cause = outcome.cause,
                            diagnostic = true,
                        )
                    // Only one of the two failure callbacks runs: onPrintFailure when it is set,
                    // otherwise onPrintFailed, while onGroupFailed runs either way.
                    val failureSink = onPrintFailure
                    if (failureSink != null) {
                        failureSink(failure)
                    } else {
                        onPrintFailed(station, outcome.reason)
                    }
                    onGroupFailed(groupOrders, outcome.reason)
                    printCompleted(jobResults, onResult, groups, KitchenPaperResult.Failed)
                } else {
                    printCompleted(jobResults, onResult, groups, KitchenPaperResult.Printed)
                }
            }
        }
    }

    // Reports the combined result once every group has finished.
    private fun printCompleted(
        jobResults: MutableList<KitchenPaperResult>,
        onResult: (KitchenPaperResult) -> Unit,
        groups: Map<ChitGroupKey, List<KitchenOrder>>,
        result: KitchenPaperResult,
    ) {
        // Failed outranks NotConfigured, which outranks Printed: three groups ending Printed,
        // NotConfigured and Failed give Failed, and two ending Printed and NotConfigured give
        // NotConfigured.
        val final =
            synchronized(jobResults) {
                jobResults.add(result)
                // Until the count matches the number of groups this yields null, so nothing is
                // reported.
                if (jobResults.size != groups.size) {
                    null
                } else when {
                    jobResults.any { it == KitchenPaperResult.Failed } -> KitchenPaperResult.Failed
                    jobResults.any { it == KitchenPaperResult.NotConfigured } -> KitchenPaperResult.NotConfigured
                    else -> KitchenPaperResult.Printed
                }
            }
        // onResult is called outside the lock.
        if (final != null) onResult(final)
    }

    // Fallback when no kitchen routing is configured: use an enabled network kitchen printer.
    private fun legacyTarget(kitchen: Kitchen?): ResolvedChitTarget? {
        val kitchenPrinters =
            printerConfigs().filter { it.role == PrinterRole.Kitchen && it.isEnabled }
        if (kitchenPrinters.isEmpty()) return null
        val mapped = kitchen?.printerDeviceId
        // The kitchen's mapped device is matched by posDeviceId; with no mapping or no match, a
        // lone enabled kitchen printer is used, and with two or more the result is null.
        val chosen =
            if (kitchen != null && mapped != null) {
                kitchenPrinters.firstOrNull { it.posDeviceId == mapped }
            } else {
                null
            } ?: kitchenPrinters.singleOrNull() ?: return null
        // Only network printers with a non-blank address qualify, and anything else leaves the
        // kitchen without a target.
        if (chosen.connectionType != PrinterConnectionType.Network || chosen.address.isBlank()) {
            return null
        }
        return ResolvedChitTarget(
            printerKey = chosen.printerConfigId.toString(),
            target =
                PrinterTargetRef(
                    PrinterConnectionType.Network,
                    chosen.address,
                    chosen.charactersPerLine,
                ),
            combined = false,
        )
    }
}
