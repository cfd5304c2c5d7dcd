package com.garnevel.feature.refund

import com.garnevel.core.model.LineItem
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * Refund rules for bundles.
 *
 * A bundle is one parent row (`isBundleParent`) plus component rows that point at it
 * through `bundleLineItemId`. A component is never refundable on its own ([isPart]), and
 * returning the parent expands to its components ([withParts]).
 */
object BundleRefund {

    /**
     * True when [item] is a bundle component and must be refunded as part of its parent,
     * never independently.
     */
    fun isPart(item: LineItem): Boolean = item.bundleLineItemId != null

    /**
     * Expands parent returns into their components so the bundle comes back as a set.
     *
     * For every non-revoked parent with a positive returned quantity, the components are
     * grouped by bundle slot. Each slot's total component quantity is scaled by the returned
     * share of the parent (rounded down) and handed out to the slot's components in order,
     * each capped by its [returnable] quantity, or by its own quantity when none is given.
     */
    fun withParts(
        items: List<LineItem>,
        returns: Map<UUID, BigDecimal>,
        returnable: Map<UUID, BigDecimal>,
    ): Map<UUID, BigDecimal> {
        // Starts from a copy of the requested returns, so lines outside any bundle keep their
        // quantities, while a component's own entry is replaced whenever its parent's expansion
        // gives it a share.
        val expanded = returns.toMutableMap()
        for (parent in items.filter { it.isBundleParent && !it.isRevoked }) {
            val returned = returns[parent.lineItemId]
                ?.takeIf { it.signum() > 0 } ?: continue
            // A non-positive parent quantity would make the share undefined (division by zero), so
            // such parents are skipped.
            if (parent.quantity.signum() <= 0) continue

            val parts = items.filter {
                it.bundleLineItemId == parent.lineItemId && !it.isRevoked
            }
            // Components with no slot name are grouped with those whose slot name is empty.
            for ((_, slot) in parts.groupBy { it.bundleSlotName.orEmpty() }) {
                // Whole units only. Example: slot total 4, parent quantity 3, returned 1 gives 4 ×
                // 1 / 3 = 1.33, rounded down to 1.
                val slotNeed = slot.sumOf { it.quantity }
                    .multiply(returned)
                    .divide(parent.quantity, 0, RoundingMode.DOWN)
                var remaining = slotNeed
                for (part in slot) {
                    if (remaining.signum() <= 0) break
                    // Without a returnable entry, the component's full quantity is the limit.
                    val cap = returnable[part.lineItemId] ?: part.quantity
                    val take = remaining.min(cap)
                    if (take.signum() > 0) {
                        expanded[part.lineItemId] = take
                        remaining = remaining.subtract(take)
                    }
                }
            }
        }
        return expanded
    }
}
