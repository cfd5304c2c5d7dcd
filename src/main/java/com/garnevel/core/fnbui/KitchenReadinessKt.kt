@file:JvmName("KitchenReadinessKt")

package com.garnevel.core.fnbui

import com.garnevel.core.model.Kitchen

/**
 * Routing readiness evaluator.
 *
 * Precedence: an un-routable kitchen type (missing kitchen) is the most urgent — it fires as
 * soon as any unsent line routes to a type with no matching kitchen. Otherwise the routed
 * kitchens and those with a print route are counted; the tone warns only when none of them
 * has a print route and the KDS is offline.
 */
fun evaluateKitchenReadiness(
    lines: List<PendingKitchenLine>,
    kitchens: Map<String, Kitchen>,
    kdsOnline: Boolean,
    hasLocalPrinter: (Kitchen) -> Boolean = { false },
): KitchenReadiness {
    // Only unsent lines with a non-blank type count; "Grill" and "grill" collapse to the first
    // spelling seen.
    val pendingTypes = lines.asSequence()
        .filter { !it.sentToKitchen }
        .mapNotNull { it.kitchenType?.takeIf(String::isNotBlank) }
        .distinctBy(String::lowercase)
        .toList()

    // Also reached for an empty line list or when every line has already been sent.
    if (pendingTypes.isEmpty()) {
        return KitchenReadiness(tone = KitchenReadinessTone.Muted, noKitchenItems = true)
    }

    // Lookups are case-insensitive; if two keys differ only by case, the later entry wins.
    val indexed = kitchens.mapKeys { it.key.lowercase() }
    val missing = pendingTypes.filter { it.lowercase() !in indexed }
    // Returns before counting printers, so routedKitchens and printerCount stay 0 here.
    if (missing.isNotEmpty()) {
        return KitchenReadiness(
            tone = KitchenReadinessTone.Warning,
            pendingTypes = pendingTypes,
            missingTypes = missing,
        )
    }

    // Every pending type resolves here, because any unresolved type returned above.
    val routed = pendingTypes.mapNotNull { indexed[it.lowercase()] }
    val withPrinter = routed.count { it.printerDeviceId != null || hasLocalPrinter(it) }

    // E.g. 3 routed, 1 with a printer, KDS offline gives Ready, yet needsSetup is true.
    val tone = if (withPrinter <= 0 && !kdsOnline) {
        KitchenReadinessTone.Warning
    } else {
        KitchenReadinessTone.Ready
    }

    return KitchenReadiness(
        tone = tone,
        pendingTypes = pendingTypes,
        routedKitchens = routed.size,
        printerCount = withPrinter,
        kdsOnline = kdsOnline,
    )
}
