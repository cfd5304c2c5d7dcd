package com.garnevel.core.provisioning.kitchenstock

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

/**
 * The watched stock rules, as PURE functions of transport-free values (a [WatchedStockSnapshot],
 * the ticket's [StockLine]s, and a clock reading).
 *
 * An absent or stale snapshot yields "unknown": every function here starts with a [live]
 * snapshot, and a null return reads as "show nothing, block nothing".
 */
internal object WatchedStockRules {

    /** Sentinel line key for a portion being added in the picker, before its Line id exists. */
    private const val NEW_LINE_KEY: String = "\$new"

    /** The snapshot this moment may believe, or null when absent-or-stale (= unknown). */
    fun live(snapshot: WatchedStockSnapshot?, nowMillis: Long): WatchedStockSnapshot? =
        snapshot?.takeIf { !it.isStale(nowMillis) }

    /** Stock units a line of [quantity] takes from a row. */
    fun unitsTaken(use: WatchedUse, quantity: BigDecimal): BigDecimal =
        if (use.byPiece) use.perPortion else use.perPortion.multiply(quantity)

    /** Units this ticket's unsent portions take from each ingredient (unsent lines only). */
    fun unitsByIngredient(
        snapshot: WatchedStockSnapshot,
        lines: List<StockLine>,
    ): Map<String, BigDecimal> {
        val out = HashMap<String, BigDecimal>()
        for (line in lines) {
            // Sent lines add nothing to the total.
            if (line.sent) continue
            val dish = snapshot.dishes[line.productId] ?: continue
            for (use in dish.allUses) {
                out[use.ingredientId] =
                    (out[use.ingredientId] ?: BigDecimal.ZERO) + unitsTaken(use, line.quantity)
            }
        }
        return out
    }

    /**
     * Server-reported portions left net of [lines]: min over the dish's uses of
     * `floor((ingredientLeft − committed) / perPortion)`, floored at 0.
     */
    fun portionsFree(
        snapshot: WatchedStockSnapshot,
        dish: WatchedDish,
        lines: List<StockLine>,
    ): Int {
        val committed = unitsByIngredient(snapshot, lines)
        var left: Int? = null
        for (use in dish.allUses) {
            // FLOOR rounds toward negative infinity. Example: (7 − 2) / 2 gives 2. A zero
            // perPortion makes divide throw.
            val free = (use.ingredientLeft - (committed[use.ingredientId] ?: BigDecimal.ZERO))
                .divide(use.perPortion, 0, RoundingMode.FLOOR).toInt()
            if (left == null || free < left) left = free
        }
        // A dish with no uses never sets left, so this throws instead of returning a count.
        return (left ?: throw NoSuchElementException()).coerceAtLeast(0)
    }

    /** Tile state for one dish given the picker's [lines]; null snapshot ⇒ [DishTileState.None]. */
    fun tileState(
        snapshot: WatchedStockSnapshot?,
        productId: UUID,
        lines: List<StockLine>,
        nowMillis: Long,
    ): DishTileState {
        val live = live(snapshot, nowMillis) ?: return DishTileState.None
        val dish = live.dishes[productId] ?: return DishTileState.None
        // Zero or negative left counts as sold out and is checked before the low flag.
        if (dish.left.signum() <= 0) return DishTileState.SoldOut
        if (!dish.low) return DishTileState.None
        // The count is net of the picker's unsent lines.
        return DishTileState.Left(portionsFree(live, dish, lines))
    }

    /** A warning for adding [quantity] of [productId] — null when nothing new goes negative. */
    fun overAdd(
        snapshot: WatchedStockSnapshot?,
        lines: List<StockLine>,
        productId: UUID,
        quantity: BigDecimal,
        nowMillis: Long,
    ): StockWarning? = overAfter(
        snapshot,
        lines,
        lines + StockLine(NEW_LINE_KEY, productId, quantity, sent = false),
        productId,
        nowMillis,
    )

    /** A warning for setting [key]'s qty to [newQuantity] — null when nothing new goes negative. */
    fun overChange(
        snapshot: WatchedStockSnapshot?,
        lines: List<StockLine>,
        key: String,
        newQuantity: BigDecimal,
        nowMillis: Long,
    ): StockWarning? {
        // An unknown key gives no warning.
        val line = lines.firstOrNull { it.key == key } ?: return null
        val after = lines.map {
            if (it.key == key) it.copy(quantity = newQuantity) else it
        }
        return overAfter(snapshot, lines, after, line.productId, nowMillis)
    }

    /**
     * The warning algorithm, given where the ticket stands and where it would stand: any of the
     * dish's ingredients that the change lowers and that ends below zero is named; on several,
     * the one with the fewest whole units left before the change.
     */
    private fun overAfter(
        snapshot: WatchedStockSnapshot?,
        before: List<StockLine>,
        after: List<StockLine>,
        productId: UUID,
        nowMillis: Long,
    ): StockWarning? {
        val live = live(snapshot, nowMillis) ?: return null
        val dish = live.dishes[productId] ?: return null
        val committedBefore = unitsByIngredient(live, before)
        val committedAfter = unitsByIngredient(live, after)
        var worst: StockWarning? = null
        for (use in dish.allUses) {
            val floorBefore = use.ingredientLeft - (committedBefore[use.ingredientId] ?: BigDecimal.ZERO)
            val floorAfter = use.ingredientLeft - (committedAfter[use.ingredientId] ?: BigDecimal.ZERO)
            // Only an ingredient this change lowers and leaves negative is named. One that was
            // already negative but is not lowered, or any change that lowers a quantity, gives no
            // warning.
            if (floorAfter < floorBefore && floorAfter.signum() < 0) {
                // FLOOR then clamp. Example: 2.7 gives 2, and −1.5 gives −2, which becomes 0.
                val nowLeft = floorBefore.setScale(0, RoundingMode.FLOOR).toInt().coerceAtLeast(0)
                // Strict < keeps the first of a tie, in allUses order.
                if (worst == null || nowLeft < worst.left) {
                    worst = StockWarning(dish.name, use.ingredientName, nowLeft)
                }
            }
        }
        return worst
    }

    /** Draft lines pushing an ingredient below zero, in draft order, with their overshoot. */
    fun overLines(
        snapshot: WatchedStockSnapshot?,
        lines: List<StockLine>,
        nowMillis: Long,
    ): List<OverLine> {
        val live = live(snapshot, nowMillis) ?: return emptyList()
        val floor = HashMap<String, BigDecimal>()
        val out = ArrayList<OverLine>()
        for (line in lines) {
            if (line.sent) continue
            val dish = live.dishes[line.productId] ?: continue
            var overshoot = BigDecimal.ZERO
            for (use in dish.allUses) {
                val taken = unitsTaken(use, line.quantity)
                // This is a running balance per ingredient across the draft, so earlier lines use
                // up stock before later ones.
                val before = floor[use.ingredientId] ?: use.ingredientLeft
                val after = before - taken
                floor[use.ingredientId] = after
                if (after.signum() < 0) {
                    // Capping at taken charges a line only for what it pushed below zero. Example:
                    // 3 left, A takes 2 (1 left, no overshoot), B takes 4 (−3, overshoot 3), C
                    // takes 2 (−5, overshoot 2, not 5).
                    val excess = after.negate().min(taken)
                    // The line reports its largest overshoot over the dish's ingredients.
                    if (excess > overshoot) overshoot = excess
                }
            }
            if (overshoot.signum() > 0) {
                out += OverLine(line.key, line.productId, dish.name, overshoot)
            }
        }
        return out
    }
}
