package com.garnevel.feature.checkout

import com.garnevel.core.model.BuffetGuestCategory
import com.garnevel.core.model.BuffetHoliday
import com.garnevel.core.model.BuffetPackage
import com.garnevel.core.model.BuffetPricingRule
import com.garnevel.core.model.EMPTY_UUID
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.util.UUID
import kotlin.math.ceil

/**
 * Pure helpers for buffet package pricing.
 *
 * The package price a guest pays is RESOLVED by day-type + time-slot from a
 * BuffetPricingRule, per guest category.
 *
 * Every function here is a pure function — no side effects — so it is trivially
 * reused and unit-tested.
 */
object BuffetPricing {

    const val OVERTIME_FLAT_RATE = "FlatRate"

    /**
     * Resolve the pricing context (day-type + time-slot) from a date and a time.
     *
     * Day-type: Holiday (registered, applies to all-stores or this store) > Weekend
     * > Weekday. Time-slot: before the lunch/dinner cutoff is Lunch, else Dinner.
     *
     * @param storeId the store ticketing on the package (holidays may be store-scoped)
     * @param today    the calendar date to price
     * @param now      the time of day to price
     * @param lunchCutoff the time of day separating Lunch from Dinner
     * @param holidays all holiday dates (an all-store holiday uses [EMPTY_UUID] as its store id)
     */
    fun resolveContext(
        storeId: UUID,
        today: LocalDate,
        now: LocalTime,
        lunchCutoff: LocalTime,
        holidays: List<BuffetHoliday>,
    ): BuffetPricingContext {
        // A holiday stored with EMPTY_UUID applies to every store. Otherwise it must match this
        // store.
        val isHoliday = holidays.any {
            it.date == today && (it.storeId == EMPTY_UUID || it.storeId == storeId)
        }
        // LocalDate.dayOfWeek: 1=Mon .. 7=Sun. Weekend = Sat/Sun.
        val isWeekend = today.dayOfWeek.value >= 6

        // Holiday is checked first, so a holiday on a Saturday prices as Holiday.
        val dayType = when {
            isHoliday -> "Holiday"
            isWeekend -> "Weekend"
            else -> "Weekday"
        }
        // A time exactly at the cutoff is Dinner.
        val timeSlot = if (now < lunchCutoff) "Lunch" else "Dinner"

        return BuffetPricingContext(dayType, timeSlot, today, now)
    }

    /**
     * Resolve the price + overtime rate for one (package, category) under the
     * context: exact dayType+timeSlot rule first, falling back to an AllDay rule.
     * Returns an empty result if no rule matches.
     */
    fun resolvePrice(
        packageId: UUID,
        categoryId: UUID,
        context: BuffetPricingContext,
        rules: List<BuffetPricingRule>,
    ): BuffetPricingResult {
        // Only rules for the resolved day type are considered, so there is no fall back across day
        // types: a Holiday with no Holiday rule does not take the Weekday price.
        val candidates = rules.filter {
            it.buffetPackageId == packageId &&
                it.buffetGuestCategoryId == categoryId &&
                it.dayType == context.dayType
        }
        // An exact time-slot rule wins over an AllDay rule. Among duplicates, the first in list
        // order wins.
        val match = candidates.firstOrNull { it.timeSlot == context.timeSlot }
            ?: candidates.firstOrNull { it.timeSlot == "AllDay" }

        return if (match != null) {
            BuffetPricingResult(match.price, match.overtimeRate, match.buffetPricingRuleId)
        } else {
            // With no rule, the default result is returned rather than an error, so callers price
            // the category with its defaults.
            BuffetPricingResult()
        }
    }

    /**
     * Resolve the price for every guest category, keyed by category id.
     */
    fun resolvePrices(
        packageId: UUID,
        categories: List<BuffetGuestCategory>,
        context: BuffetPricingContext,
        rules: List<BuffetPricingRule>,
    ): Map<UUID, BuffetPricingResult> =
        categories.associate { it.buffetGuestCategoryId to resolvePrice(packageId, it.buffetGuestCategoryId, context, rules) }

    /**
     * Cover total for the guests counted by category name.
     *
     * Pure-by-weight packages have a zero cover total.
     */
    fun coverTotal(
        pkg: BuffetPackage,
        guestCounts: Map<String, Int>,
        categories: List<BuffetGuestCategory>,
        context: BuffetPricingContext,
        rules: List<BuffetPricingRule>,
    ): BigDecimal {
        if (pkg.isPureByWeight()) return BigDecimal.ZERO
        var total = BigDecimal.ZERO
        for (category in categories) {
            // Counts are looked up by category name. Names absent from categories are never
            // priced, and non-positive counts are skipped.
            val count = guestCounts[category.name] ?: 0
            if (count > 0) {
                val price = resolvePrice(pkg.buffetPackageId, category.buffetGuestCategoryId, context, rules).price
                // For example, 2 guests at 25.00 plus 1 at 12.50 totals 62.50. No rounding is
                // applied here.
                total = total.add(price.multiply(BigDecimal(count)))
            }
        }
        return total
    }

    /** The hidden cover product code for a (package, category) pair. */
    fun coverProductCode(packageCode: String, categoryCode: String): String =
        "BUF-$packageCode-$categoryCode"

    /** The hidden overtime product code for a package. */
    fun overtimeProductCode(packageCode: String): String = "BUF-$packageCode-OT"

    /**
     * The cover lines, ordered by category sort order, for a non-pure-by-weight
     * package. Categories with a zero count are skipped (nothing to ring up).
     */
    fun coverLines(
        pkg: BuffetPackage,
        guestCounts: Map<String, Int>,
        categories: List<BuffetGuestCategory>,
        context: BuffetPricingContext,
        rules: List<BuffetPricingRule>,
    ): List<BuffetCoverLine> {
        if (pkg.isPureByWeight()) return emptyList()
        // sortedBy is stable, so categories with equal sortOrder keep their input order.
        return categories.sortedBy { it.sortOrder }.mapNotNull { category ->
            val count = guestCounts[category.name] ?: 0
            if (count <= 0) return@mapNotNull null
            val price = resolvePrice(pkg.buffetPackageId, category.buffetGuestCategoryId, context, rules).price
            BuffetCoverLine(
                category,
                count,
                price,
                coverProductCode(pkg.code, category.code),
                "${category.name} - ${pkg.name}",
            )
        }
    }

    /**
     * Minutes remaining in the package session, or null if untimed.
     * Positive = on the clock; negative = overtime elapsed.
     */
    fun remainingMinutes(
        startedAt: OffsetDateTime?,
        timeLimitMinutes: Int?,
        now: OffsetDateTime,
    ): Double? {
        if (startedAt == null || timeLimitMinutes == null) return null
        // Milliseconds are divided into fractional minutes, so 90 seconds is 1.5. A now before
        // startedAt gives negative elapsed time and more than the limit remaining.
        val elapsedMinutes = Duration.between(startedAt, now).toMillis() / 60000.0
        return timeLimitMinutes - elapsedMinutes
    }

    /** Order-screen timer state from the remaining minutes. */
    fun timerState(remainingMinutes: Double?, warningMinutes: Int): BuffetTimerState = when {
        remainingMinutes == null -> BuffetTimerState.None
        // Zero remaining counts as Overtime, not Warning.
        remainingMinutes <= 0 -> BuffetTimerState.Overtime
        remainingMinutes <= warningMinutes -> BuffetTimerState.Warning
        else -> BuffetTimerState.Running
    }

    /**
     * Number of overtime blocks to charge now, given overtime block size and the
     * number already charged this session (so we don't double-charge each tick).
     */
    fun newOvertimeBlocks(
        remainingMinutes: Double?,
        overtimeBlockMinutes: Int,
        alreadyCharged: Int,
    ): Int {
        // At exactly zero minutes remaining nothing is charged yet, even though timerState already
        // reports Overtime.
        if (remainingMinutes == null || remainingMinutes >= 0) return 0
        if (overtimeBlockMinutes <= 0) return 0
        val overMinutes = -remainingMinutes
        // A partial block counts as a whole one. With 15-minute blocks, 1 minute over is 1 block
        // and 16 minutes over is 2.
        val blocksDue = ceil(overMinutes / overtimeBlockMinutes).toInt()
        // The caller passes the blocks already charged, so repeated ticks add only the difference.
        // This is never negative.
        return (blocksDue - alreadyCharged).coerceAtLeast(0)
    }

    /**
     * Amount for ONE overtime block, under the package's overtime charge type.
     *
     *  - FlatRate → the package's flat overtime rate, charged once for the block.
     *  - Otherwise → per-block rate × the CHARGEABLE guest count. Exempt
     *    (non-chargeable) categories are not counted.
     *
     * [rules] / [context] resolve the dayType+timeSlot overtime rate per category.
     * Result is rounded to 2 dp.
     */
    fun overtimeBlockAmount(
        pkg: BuffetPackage,
        guestCounts: Map<String, Int>,
        categories: List<BuffetGuestCategory>,
        context: BuffetPricingContext,
        rules: List<BuffetPricingRule>,
        patrons: Int? = null,
    ): BigDecimal {
        // The charge type is matched case-insensitively. A flat rate ignores headcount entirely,
        // and any other charge type means per-head.
        if (pkg.overtimeChargeType.equals(OVERTIME_FLAT_RATE, ignoreCase = true)) {
            return pkg.flatOvertimeRate.setScale(2, RoundingMode.HALF_EVEN)
        }

        // This is always at least 1, so a per-head charge is never multiplied by zero guests.
        val headcount = chargeableGuestCount(guestCounts, categories, patrons)
        // One rate, taken from the first priced category, is applied to every chargeable head,
        // even if other categories carry different rates.
        val perHead = overtimeRateFor(pkg, guestCounts, categories, context, rules)
        return perHead
            .multiply(BigDecimal(headcount))
            .setScale(2, RoundingMode.HALF_EVEN)
    }

    /**
     * Count of CHARGEABLE guests for per-head overtime.
     *
     * Sums the counts of the active categories flagged chargeable in
     * [categories]; other categories are excluded. When no guests are counted at
     * all, falls back to [patrons] (at least 1). When the chargeable sum is zero,
     * returns 1 so a simple one-party ticket still charges a single patron.
     */
    fun chargeableGuestCount(
        guestCounts: Map<String, Int>,
        categories: List<BuffetGuestCategory>,
        patrons: Int? = null,
    ): Int {
        // With no counts at all, the patron count is used, and zero, negative or null patrons
        // become 1.
        if (guestCounts.isEmpty()) return (patrons ?: 1).coerceAtLeast(1)
        val chargeableNames = categories
            .filter { it.isChargeable && it.isActive }
            .map { it.name }
            .toHashSet()
        // Counts are keyed by category name. Names that are unknown, inactive or non-chargeable
        // add nothing.
        val total = guestCounts.entries.sumOf { (cat, n) ->
            if (cat in chargeableNames) n else 0
        }
        // For example, a party counted only in exempt categories is still charged as 1 head.
        return if (total > 0) total else 1
    }

    /**
     * Resolve the overtime RATE (per block, per head where applicable) from the
     * FIRST active chargeable category with a non-zero guest count that has a
     * positive overtime rate for the ticket's day-type + time-slot. Returns zero
     * if none are priced.
     */
    fun overtimeRateFor(
        pkg: BuffetPackage,
        guestCounts: Map<String, Int>,
        categories: List<BuffetGuestCategory>,
        context: BuffetPricingContext,
        rules: List<BuffetPricingRule>,
    ): BigDecimal {
        // Categories are scanned in list order, not sortOrder.
        val chargeable = categories.filter { it.isChargeable && it.isActive }
        for (category in chargeable) {
            val counted = guestCounts[category.name] ?: 0
            if (counted <= 0) continue
            val rate = resolvePrice(pkg.buffetPackageId, category.buffetGuestCategoryId, context, rules).overtimeRate
            // A zero rate does not stop the search; the next counted category is tried.
            if (rate.signum() > 0) return rate
        }
        return BigDecimal.ZERO
    }

    /**
     * Late-arrival proportional price: full package price scaled by the remaining
     * fraction of the time limit. « Arrived late with 45/60 mins left → 75% of
     * price. » `price * (remaining / limit)`, rounded to the cent.
     */
    fun lateArrivalPrice(
        fullPrice: BigDecimal,
        remainingMinutes: Double,
        timeLimitMinutes: Int,
    ): BigDecimal {
        // This guards the division below against a zero or negative limit.
        if (timeLimitMinutes <= 0) return BigDecimal.ZERO
        val remaining = remainingMinutes.coerceAtLeast(0.0)
        // The fraction keeps 10 decimal places before the final rounding. For example, 45 over 60
        // is 0.75, and 20.00 × 0.75 gives 15.00.
        val fraction = BigDecimal.valueOf(remaining)
            .divide(BigDecimal(timeLimitMinutes), 10, RoundingMode.HALF_EVEN)
        return fullPrice.multiply(fraction).setScale(2, RoundingMode.HALF_EVEN)
    }

    /**
     * Whether a buffet session allows weighed items. The package's
     * allowsWeighedItems flag decides, regardless of the pricing mode; a null
     * package (no ticketed buffet session) disallows.
     */
    fun allowsWeighed(pkg: BuffetPackage?): Boolean = pkg != null && pkg.allowsWeighedItems

    /**
     * The effective session time limit the order screen should count down and
     * the overtime check should use. A ByWeight package is untimed, so it
     * returns null (no countdown). Other pricing modes return their configured
     * time limit.
     */
    fun sessionTimeLimit(pkg: BuffetPackage): Int? =
        if (pkg.pricingMode == "ByWeight") null else pkg.timeLimitMinutes
}
