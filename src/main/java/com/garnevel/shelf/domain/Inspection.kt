package com.garnevel.shelf.domain

import com.garnevel.shelf.net.Confidence
import com.garnevel.shelf.net.InspectionLine
import com.garnevel.shelf.net.ShelfBalance
import java.math.RoundingMode
import kotlin.math.abs

const val CONFIRMED_ESTIMATE = "ConfirmedEstimate"

/** Reasons offered when the count is HIGHER than we recorded. */
val ReasonsHigher = listOf("HandRestock", "Miscounted", "Other")

/** Reasons offered when the count is LOWER than we recorded. */
val ReasonsLower = listOf("SoldMore", "Damaged", "Moved", "Other")

// ── Fixture / shelf grouping ───────────────────────────────────────────────

/** Strip a trailing "-C<n>" compartment suffix: "F04-R2-C2" → "F04-R2". */
fun shelfCodeOf(scanned: String): String =
    scanned.trim().uppercase().replace(Regex("-C\\d+$"), "")

fun shelfCodeOf(b: ShelfBalance): String = shelfCodeOf(b.locationCode)

/** Group flat compartment balances into fixtures → shelf rows, so the UI shows one row per fixture. */
fun fixturesOf(balances: List<ShelfBalance>): List<FixtureGroup> {
    // Blank labels fall back to the code's first segment, so "F04-R2-C2" groups under "F04".
    // Labels and prefixes share one sorted key space.
    val byFixture = balances.groupBy { b ->
        // Prefer the human label; if it's blank, fall back to the code's fixture prefix.
        b.fixtureLabel.ifBlank { b.locationCode.substringBefore('-') }
    }.toSortedMap()
    return byFixture.map { (fixtureCode, items) ->
        val shelves = items.groupBy { shelfCodeOf(it) }.map { (shelfCode, comps) ->
            val sorted = comps.sortedBy { it.compartment }
            ShelfRow(
                code = shelfCode,
                fixture = fixtureCode,
                level = sorted.first().shelfLevel,
                zone = sorted.first().zone,
                storage = sorted.first().storage,
                compartments = sorted,
            )
        }.sortedByDescending { it.level }
        // Zone and storage for the fixture come from its first balance in input order.
        val firstItem = items.first()
        FixtureGroup(fixtureCode, firstItem.zone, firstItem.storage, shelves)
    }
}

// ── Recorded value ─────────────────────────────────────────────────────────

/** The "Recorded" quantity: last count when high-confidence, else rounded estimate. */
fun knownQty(b: ShelfBalance): Int =
    if (b.confidence == Confidence.High && b.lastCountQty != null) b.lastCountQty.toInt()
    else b.estimate.setScale(0, RoundingMode.HALF_UP).toInt()

/**
 * True for High confidence even when lastCountQty is null, in which case knownQty still uses the
 * estimate.
 */
fun knownIsCount(b: ShelfBalance): Boolean = b.confidence == Confidence.High

/** Only a dated high-confidence count can be accepted wholesale without reason entry. */
fun allOkMayConfirm(b: ShelfBalance): Boolean = knownIsCount(b) && b.lastCountAt != null

/**
 * A mark, when present, replaces the recorded value; null means unmarked.
 */
fun currentQty(b: ShelfBalance, entered: Int?): Int = entered ?: knownQty(b)

/** A compartment's status dot, driven by the current quantity. */
fun dotOf(b: ShelfBalance, entered: Int?): ShelfDot {
    val q = currentQty(b, entered)
    // An unmarked estimate of zero is not shown as Empty; it falls through to the Low check.
    if (q <= 0 && (knownIsCount(b) || entered != null)) return ShelfDot.Empty
    if (q <= b.lowAt) return ShelfDot.Low
    if (!knownIsCount(b) && entered == null) return ShelfDot.Stale
    return ShelfDot.Ok
}

fun worstDot(row: ShelfRow, entries: Map<String, InspectEntry>): ShelfDot {
    // Ranking depends on ShelfDot's declaration order, so reordering it changes worstDot. A row
    // with no compartments is Ok.
    fun rank(d: ShelfDot): Int = ShelfDot.values().indexOf(d) // declared worst→best
    return row.compartments.map { dotOf(it, entries[it.locationCode]?.quantity) }
        .minByOrNull { rank(it) } ?: ShelfDot.Ok
}

/** Occupancy fraction shown on the capacity bar. */
fun fillOf(b: ShelfBalance, entered: Int?): Float {
    // A non-positive capacity would make the division NaN or infinite.
    if (b.capacity <= 0) return 0f
    return (currentQty(b, entered).toFloat() / b.capacity).coerceIn(0f, 1f)
}

// ── Reason rule ────────────────────────────────────────────────────────────

/** Reason required only when the count differs from the recorded value by MORE than 2. */
fun needsReason(known: Int, entered: Int): Boolean = abs(entered - known) > 2

fun reasonsFor(known: Int, entered: Int): List<String> =
    if (entered > known) ReasonsHigher else ReasonsLower

/**
 * With known 10, entered 13 gives "HandRestock", entered 6 gives "SoldMore", and entered 12 gives
 * null.
 */
fun defaultReason(known: Int, entered: Int): String? =
    if (needsReason(known, entered)) reasonsFor(known, entered).first() else null

/**
 * Lines for one shelf row's pending inspection marks, against the real location codes.
 * Compartments without a mark, or whose mark was already sent, are skipped.
 */
fun inspectionLines(row: ShelfRow, entries: Map<String, InspectEntry>): List<InspectionLine> =
    row.compartments.mapNotNull { b ->
        val e = entries[b.locationCode] ?: return@mapNotNull null
        // Sent marks stay in entries but produce no line.
        if (e.sent) return@mapNotNull null // already sent; never re-send
        InspectionLine(
            locationCode = b.locationCode,
            productId = b.productId,
            quantity = e.quantity,
            reasonCode = e.reason,
        )
    }

// ── Replenishment ──────────────────────────────────────────────────────────

/** Target-if-active, capacity-if-discontinued, minus current, capped by what the source has free. */
fun basketNeed(b: ShelfBalance, now: Int): Int {
    val cap = if (b.isDiscontinued) b.capacity else b.target
    // Target 12, now 5, free 4 gives min(7, 4) = 4. A shelf above its cap gives 0.
    return minOf(maxOf(0, cap - now), freeOf(b))
}

/** Whole units available at the source, never negative. */
fun freeOf(b: ShelfBalance): Int = maxOf(0, b.sourceAvailable.setScale(0, RoundingMode.DOWN).toInt())

/**
 * Assemble the basket from pending marks AND manual overrides merged in.
 * A detected row whose computed qty is 0 is OMITTED; a manual override always adds regardless.
 */
fun buildBasket(
    balances: List<ShelfBalance>,
    entries: Map<String, InspectEntry>,
    overrides: Map<String, Int>,
): Basket {
    val detected = balances.filter { it.locationCode in entries || it.locationCode in overrides }
    val items = detected.mapNotNull { b ->
        val e = entries[b.locationCode]
        val now = currentQty(b, e?.quantity)
        // Overrides are clamped to 0..free. An override of 0 is still kept as an item below.
        val qty = overrides[b.locationCode]?.coerceIn(0, freeOf(b)) ?: basketNeed(b, now)
        if (qty > 0 || overrides[b.locationCode] != null) BasketItem(b, qty, now, freeOf(b)) else null
    }
    val unmet = detected.filter { b ->
        val now = currentQty(b, entries[b.locationCode]?.quantity)
        val cap = if (b.isDiscontinued) b.capacity else b.target
        // These rows are below cap with nothing free at the source, so their computed need is 0
        // and they are left out of items unless overridden.
        freeOf(b) <= 0 && cap - now > 0
    }
    return Basket(
        items = items.sortedBy { it.balance.locationCode },
        notInBackroom = unmet,
    )
}

/** Deterministic ascending walk order over the items that still have a quantity. */
fun walkOrder(basket: Basket): List<String> =
    basket.items.filter { it.quantity > 0 }.map { it.balance.locationCode }.sorted()
