package com.garnevel.count.domain

import com.garnevel.core.model.StockTake
import com.garnevel.core.model.StockTakeStatus
import com.garnevel.core.model.SyncStatus
import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

/** How many minutes either side of now a sale still counts as recent. */
const val RECENT_SALE_WINDOW_MINUTES = 30L

/** Sums every draft count per product across the joined dates in this store. A row
 * with neither a counted unit nor a physical count is not a count, so it is skipped;
 * each entry keeps the latest closing date among its rows. */
fun earlierCounts(
    rows: List<StockTake>,
    joinedDates: Collection<LocalDate>,
    storeId: UUID?,
): Map<UUID, EarlierCount> {
    // Set lookup per row; duplicate joined dates collapse into one.
    val dates = joinedDates.toSet()
    // storeId is compared with ==, so a null storeId matches only rows with no store. Two rows of
    // 3 and 2 for one product give qty 5.
    return rows
        .filter { it.status == StockTakeStatus.Draft && it.storeId == storeId && it.closingDate in dates }
        .filter { it.countedUnit != null || it.physicalCount != null }
        .groupBy { it.productId }
        .mapValues { (productId, group) ->
            EarlierCount(
                productId = productId,
                total = group.fold(BigDecimal.ZERO) { acc, r -> acc + (r.countedUnit ?: r.physicalCount ?: BigDecimal.ZERO) },
                latestDay = group.maxOf { it.closingDate },
            )
        }
}

/** The earlier count the overlap prompt should ask about for this product, or null
 * when it shouldn't ask at all: the product was already counted, no join with dates
 * is on, or there is no earlier count for it. */
fun overlapToDecide(
    session: CountSession,
    productId: UUID,
    earlier: Map<UUID, EarlierCount>,
    alreadyCounted: Boolean,
): EarlierCount? {
    // An already counted product never prompts, whatever the join holds.
    if (alreadyCounted) return null
    val join = session.join ?: return null
    if (join.joinedDates.isEmpty()) return null
    return earlier[productId]
}

/** Whole minutes since a sale, or null when there is no sale or it lies further than
 * [RECENT_SALE_WINDOW_MINUTES] either side of now. A sale slightly in the future
 * reads as 0. */
fun recentSaleMinutes(saleAt: OffsetDateTime?, now: OffsetDateTime): Long? {
    saleAt ?: return null
    val minutes = Duration.between(saleAt.toInstant(), now.toInstant()).toMinutes()
    // A sale 10 minutes ago gives 10, one 5 minutes ahead gives 0, and one 31 minutes ago gives
    // null.
    return if (minutes in -RECENT_SALE_WINDOW_MINUTES..RECENT_SALE_WINDOW_MINUTES) maxOf(minutes, 0L) else null
}

/** Posted-so-far totals: distinct products, rows counted, and how many of those rows
 * are still pending push. */
fun postedTotals(rows: List<StockTake>): PostedTotals {
    // A product counted twice adds 1 to products but 2 to counts.
    val products = rows.map { it.productId }.distinct().size
    val counts = rows.size
    val toPost = rows.count { it.syncStatus == SyncStatus.PendingPush }
    return PostedTotals(products, counts, toPost)
}
