package com.garnevel.feature.checkout

import com.garnevel.core.model.Receipt
import com.garnevel.core.model.ReceiptStatus
import com.garnevel.core.model.ServiceInterval
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID

/**
 * Pure evaluator that decides whether a product is due for a periodic
 * service, based on the interval defined in the catalog and the most recent
 * service recorded in sales history.
 *
 * The "last completed service" for a product is derived by scanning
 * completed receipts (see [lastServicesFrom]). KM-based checks are skipped
 * when the receipt stored no odometer.
 */
object ServiceIntervalRules {

    /**
     * Evaluate a single service interval against the most recent completed
     * service (if any) of the same product.
     *
     * @param interval    the catalog line (km / month thresholds).
     * @param lastService the last completed service of this product, or
     *                    `null` if it has never been serviced.
     * @param today       current date used to derive remaining days.
     * @param currentOdometer the current odometer in km, used to
     *                    compute km-remaining. `null` skips the km axis.
     * @return a [ServiceDue] verdict, or `null` if neither the km nor the
     *         month axis can be evaluated, or if the product has never been
     *         serviced (no baseline).
     *
     * Worst-axis-wins: the reported state is the most alarming of the two
     * axes.
     */
    fun evaluate(
        interval: ServiceInterval,
        lastService: LastService?,
        today: LocalDate,
        currentOdometer: Int? = null,
    ): ServiceDue? {
        // Nothing to track without a baseline service.
        if (lastService == null) return null

        // A zero or negative period counts as no period, so that axis is skipped instead of being
        // due at once.
        val everyKm = interval.everyKm?.takeIf { it > 0 }
        val everyMonths = interval.everyMonths?.takeIf { it > 0 }

        // Both odometers are needed, and either one missing drops the km axis. For example, last
        // 10000, every 5000 and current 14200 give 800 km left.
        val kmRemaining = everyKm?.let { period ->
            val last = lastService.odometer ?: return@let null
            val current = currentOdometer ?: return@let null
            last + period - current
        }

        // plusMonths moves a day that doesn't exist in the target month to that month's last day.
        // The day count goes negative once the due date has passed.
        val daysRemaining = everyMonths?.let { period ->
            val dueDate = lastService.date.plusMonths(period.toLong())
            ChronoUnit.DAYS.between(today, dueDate)
        }
        if (kmRemaining == null && daysRemaining == null) return null

        // Each axis uses its own headroom. For example, with dueSoonKm 500, 800 km left is NotDue
        // and 300 km left is DueSoon.
        val kmState = kmRemaining?.let { stateFor(it.toLong(), interval.dueSoonKm.toLong()) }
        val monthState = daysRemaining?.let { stateFor(it, interval.dueSoonDays.toLong()) }

        // Worst axis wins.
        return ServiceDue(interval, worst(kmState, monthState), kmRemaining, daysRemaining)
    }

    /**
     * Evaluate and rank all intervals that are not discontinued.
     *
     * @param intervals        the configured service lines.
     * @param lastByProduct    map productId → last completed [LastService]
     *                         (build with [lastServicesFrom]).
     * @param today            current date.
     * @param currentOdometer  odometer for km-remaining.
     * @return the evaluable verdicts, sorted by state (highest first), then
     *         by least headroom.
     */
    fun evaluateAll(
        intervals: List<ServiceInterval>,
        lastByProduct: Map<UUID, LastService>,
        today: LocalDate,
        currentOdometer: Int? = null,
    ): List<ServiceDue> {
        // Discontinued lines are dropped, and products with no baseline drop out through
        // mapNotNull.
        return intervals
            .asSequence()
            .filterNot { it.isDiscontinued }
            .mapNotNull { interval ->
                evaluate(interval, lastByProduct[interval.productId], today, currentOdometer)
            }
            // Ranking: highest state ordinal first, then least headroom first.
            .sortedWith(
                compareByDescending<ServiceDue> { it.state.ordinal }
                    .thenBy { urgencyKey(it) }
            )
            .toList()
    }

    /** Smaller = more urgent, for tie-breaking within a state. */
    private fun urgencyKey(d: ServiceDue): Long {
        // Km headroom is used when present, otherwise days. A verdict with neither sorts last.
        val km = d.kmRemaining?.toLong()
        val days = d.daysRemaining
        return km ?: days ?: Long.MAX_VALUE
    }

    /**
     * Exactly zero remaining is DueSoon, not Overdue, whenever the headroom is zero or more.
     */
    private fun stateFor(remaining: Long, dueSoonHeadroom: Long): ServiceDueState = when {
        remaining < 0                  -> ServiceDueState.Overdue
        remaining <= dueSoonHeadroom   -> ServiceDueState.DueSoon
        else                           -> ServiceDueState.NotDue
    }

    /**
     * A higher ordinal counts as worse, and a tie keeps a. Both null gives NotDue, which evaluate
     * never reaches because it returns null first.
     */
    private fun worst(a: ServiceDueState?, b: ServiceDueState?): ServiceDueState = when {
        a == null -> b ?: ServiceDueState.NotDue
        b == null || a.ordinal >= b.ordinal -> a
        else -> b
    }

    /**
     * Derive the [LastService] for every product from the sales history.
     * Only completed receipts count; the *first* occurrence per product
     * in [receipts] is kept.
     */
    fun lastServicesFrom(receipts: List<Receipt>): Map<UUID, LastService> {
        // Keeping the first occurrence gives the latest service only if receipts are ordered
        // newest first.
        val out = mutableMapOf<UUID, LastService>()
        for (t in receipts) {
            if (t.status != ReceiptStatus.Completed) continue
            for (item in t.items) {
                // A product repeated within one receipt or across receipts keeps its first entry.
                if (out[item.productId] == null) {
                    out[item.productId] = LastService(
                        date = t.date,
                        odometer = t.odometerAtService,
                    )
                }
            }
        }
        return out
    }
}
