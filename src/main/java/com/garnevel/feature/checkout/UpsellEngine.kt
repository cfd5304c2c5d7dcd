package com.garnevel.feature.checkout

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.UpsellPairing
import com.garnevel.core.model.UpsellSourceType
import com.garnevel.core.model.UpsellSuggestion
import com.garnevel.core.model.UpsellTriggerType
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.UUID

/**
 * Pure upsell evaluation engine for pairings. No Android or Room dependency — inputs are
 * plain values so the logic is unit-testable on the JVM.
 *
 * [activeOn] filters pairings by their active flag and validity dates.
 */
object UpsellEngine {

    fun activeOn(pairings: List<UpsellPairing>, businessDate: LocalDate): List<UpsellPairing> =
        pairings.filter {
            // Local copies let the nullable dates smart-cast in the comparisons.
            val validFrom = it.validFrom
            val validTo = it.validTo
            // Both bounds are inclusive, and a null bound leaves that side open.
            it.isActive &&
                (validFrom == null || validFrom <= businessDate) &&
                (validTo == null || validTo >= businessDate)
        }

    fun evaluatePairings(
        lines: List<UpsellLine>,
        pairings: List<UpsellPairing>,
        dismissedIds: Set<UUID> = emptySet(),
    ): List<UpsellSuggestion> {
        // Names and categories are lowercased here and on the pairing side so matching ignores
        // case.
        val idSet = lines.map { it.productId }.toHashSet()
        val nameSet = lines.mapNotNull { it.productName?.takeIf(String::isNotEmpty) }
            .map { it.lowercase() }.toHashSet()
        val catSet = lines.mapNotNull { it.category?.takeIf(String::isNotEmpty) }
            .map { it.lowercase() }.toHashSet()

        val best = LinkedHashMap<UUID, UpsellSuggestion>()
        // Only the active flag is checked here; validity dates are applied by activeOn.
        for (p in pairings.filter { it.isActive }) {
            val matched = when (p.triggerType) {
                UpsellTriggerType.Product ->
                    ((p.triggerProductId ?: EMPTY_UUID) in idSet) ||
                        (!p.triggerProductName.isNullOrEmpty() &&
                            p.triggerProductName!!.lowercase() in nameSet)
                UpsellTriggerType.Category ->
                    (p.triggerCategory.orEmpty().lowercase() in catSet)
            }
            if (!matched) continue
            // Don't suggest something the customer already bought or declined.
            // A self-pairing (trigger == suggestion) is exempt from the already-bought
            // check: the item is in the order by definition.
            val selfPairing = p.triggerType == UpsellTriggerType.Product &&
                p.triggerProductId != null &&
                p.triggerProductId != EMPTY_UUID &&
                p.triggerProductId == p.suggestProductId
            // The id and name checks are separate, so a suggestion already in the order under
            // either one is skipped.
            if (!selfPairing && p.suggestProductId in idSet) continue
            if (!selfPairing && !p.suggestProductName.isNullOrEmpty() &&
                p.suggestProductName!!.lowercase() in nameSet
            ) {
                continue
            }
            if (p.suggestProductId in dismissedIds) continue

            // Keep the single strongest pairing per suggested product (lowest priority #).
            val existing = best[p.suggestProductId]
            // Strict less-than means on equal priority the pairing seen first is kept.
            if (existing == null || p.priority < existing.priority) {
                best[p.suggestProductId] = UpsellSuggestion(
                    p.suggestProductId,
                    p.suggestProductName.orEmpty(),
                    script = p.script,
                    displayReason = p.displayReason,
                    sourceType = UpsellSourceType.Pairing,
                    sourceId = p.upsellPairingId,
                    priority = p.priority,
                    stayUntilCheckout = p.stayUntilCheckout,
                )
            }
        }
        // sortedBy is stable, so equal priorities keep pairing order.
        return best.values.sortedBy { it.priority }
    }

    /**
     * Demand for every active pairing whose trigger is present in the order. Unlike
     * [evaluatePairings] this does NOT drop a suggestion that is already in the order or
     * declined.
     */
    fun evaluatePairingDemand(lines: List<UpsellLine>, pairings: List<UpsellPairing>): List<UpsellDemand> {
        data class MatchedDemand(
            val suggestion: UpsellSuggestion,
            val triggerUnits: Int,
            val selfTrigger: Boolean,
        )

        val best = LinkedHashMap<UUID, MatchedDemand>()
        for (p in pairings.filter { it.isActive }) {
            // Units are summed over every line matching the trigger, so lines with zero or
            // negative quantity alone never trigger.
            val inOrderUnits = lines.filter { it.matches(p) }.sumUnits()
            if (inOrderUnits == 0) continue
            val selfPairing = p.triggerType == UpsellTriggerType.Product &&
                p.triggerProductId != null &&
                p.triggerProductId != EMPTY_UUID &&
                p.triggerProductId == p.suggestProductId
            val suggestion = UpsellSuggestion(
                p.suggestProductId,
                p.suggestProductName.orEmpty(),
                script = p.script,
                displayReason = p.displayReason,
                sourceType = UpsellSourceType.Pairing,
                sourceId = p.upsellPairingId,
                priority = p.priority,
                stayUntilCheckout = p.stayUntilCheckout,
            )
            // The strongest pairing (lowest priority #) supplies the suggestion; the
            // trigger threshold is the largest one seen.
            val existing = best[p.suggestProductId]
            // The suggestion and selfTrigger always come from the same pairing; on equal priority
            // the one seen first is kept.
            best[p.suggestProductId] = MatchedDemand(
                suggestion = if (existing != null && p.priority >= existing.suggestion.priority) existing.suggestion else suggestion,
                triggerUnits = maxOf(existing?.triggerUnits ?: 0, if (selfPairing) 1 else inOrderUnits),
                selfTrigger = if (existing != null && p.priority >= existing.suggestion.priority) existing.selfTrigger else selfPairing,
            )
        }
        return best.values.sortedBy { it.suggestion.priority }.map { m ->
            // A self-pairing reports no separately purchased units.
            val purchased = if (m.selfTrigger) {
                0
            } else {
                // Purchased units count lines matching the suggestion by id or by case-insensitive
                // name.
                lines.filter {
                    it.productId == m.suggestion.suggestedProductId ||
                        (m.suggestion.productName.isNotEmpty() &&
                            it.productName?.equals(m.suggestion.productName, ignoreCase = true) == true)
                }.sumUnits()
            }
            UpsellDemand(
                suggestion = m.suggestion,
                // A self-pairing needs exactly its one trigger line.
                triggerUnits = if (m.selfTrigger) 1 else m.triggerUnits,
                suggestedUnitsInCart = purchased,
                selfTrigger = m.selfTrigger,
            )
        }
    }

    private fun UpsellLine.matches(p: UpsellPairing): Boolean = when (p.triggerType) {
        UpsellTriggerType.Product ->
            productId == (p.triggerProductId ?: EMPTY_UUID) ||
                (!p.triggerProductName.isNullOrEmpty() && productName?.equals(p.triggerProductName, ignoreCase = true) == true)
        UpsellTriggerType.Category ->
            !category.isNullOrEmpty() && !p.triggerCategory.isNullOrEmpty() &&
                category.equals(p.triggerCategory, ignoreCase = true)
    }

    /** Sums whole upsell units, saturating at [Int.MAX_VALUE]. */
    private fun List<UpsellLine>.sumUnits(): Int {
        var total = 0
        for (l in this) {
            val units = l.quantity.toUpsellUnits()
            // Checking the headroom before adding keeps the total from overflowing, so it sticks
            // at Int.MAX_VALUE.
            total = if (Int.MAX_VALUE - total < units) Int.MAX_VALUE else total + units
        }
        return total
    }

    /** Non-positive quantities count as 0, fractions below one as 1, the rest floored. */
    private fun BigDecimal.toUpsellUnits(): Int {
        if (signum() <= 0) return 0
        val whole = setScale(0, RoundingMode.FLOOR)
        // Clamping before toInt keeps huge quantities from wrapping; for example 0.4 gives 1, 2.9
        // gives 2 and 1e12 gives Int.MAX_VALUE.
        return if (whole < BigDecimal.ONE) 1 else minOf(whole, BigDecimal.valueOf(Int.MAX_VALUE.toLong())).toInt()
    }

}
