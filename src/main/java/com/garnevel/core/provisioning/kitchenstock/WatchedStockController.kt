package com.garnevel.core.provisioning.kitchenstock

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The watched ingredients' stock, held and published with per-ingredient holds. Holds live *outside*
 * the snapshot, so a refresh reapplies unreleased holds instead of dropping them.
 */
internal class WatchedStockController(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val fetch: suspend () -> List<WatchedDish>
) {
    /** Raw upstream snapshot without our optimistic holds; what recon compares against. */
    private var raw: WatchedStockSnapshot? = null
    private val state = MutableStateFlow<WatchedStockSnapshot?>(null)
    val snapshot: StateFlow<WatchedStockSnapshot?> = state.asStateFlow()

    fun live(): WatchedStockSnapshot? = WatchedStockRules.live(state.value, clock())

    fun now() = clock()

    /** Outstanding local sales; also the lock under which [raw], the holds and [state] are written. */
    private val holds = ArrayList<Hold>()

    /**
     * Pull fresh stock from upstream. A failed fetch is silent; if the current snapshot has gone
     * stale, it and every hold are dropped. A successful one:
     *  - **snaps** to the upstream figures, then
     *  - **reconciles** each hold whose effect upstream already reflects (ingredient left ≤
     *    `expectLeft`), or whose ingredient is no longer in the snapshot.
     *  - **keeps** every unreconciled hold. It retires only when it reconciles, or when it has been
     *    outstanding longer than [HOLD_MILLIS].
     */
    suspend fun refresh() {
        // Fetch runs outside the lock because a suspend call cannot sit inside synchronized.
        // Cancellation is rethrown so the coroutine still stops; any other failure becomes null.
        val fresh = try { fetch() } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
        synchronized(holds) {
            if (fresh != null) {
                val upstream = WatchedStockSnapshot(fresh.associateBy { it.productId }, clock())
                raw = upstream
                val left = ingredientLeft(upstream)
                // A hold retires when it is older than HOLD_MILLIS, when upstream left is at or
                // below expectLeft, or when its ingredient is gone (the null lookup yields true).
                holds.removeAll { hold ->
                    clock() - hold.atMillis > HOLD_MILLIS ||
                        left[hold.ingredientId]?.let { it <= hold.expectLeft } ?: true
                }
            } else {
                // Only a failed fetch checks staleness; a successful one always replaces raw.
                val stale = raw?.takeIf { it.isStale(clock()) }
                if (stale != null) {
                    raw = null
                    holds.clear()
                }
            }
            publish()
        }
    }

    /**
     * Record a sale of [lines] as holds. `expectLeft` is the ingredient figure left AFTER this sale;
     * `atMillis` is when the hold was taken. Units are aggregated per ingredient, so each ingredient
     * gets a single hold per sale.
     */
    fun holdFired(lines: List<StockLine>) {
        synchronized(holds) {
            val upstream = raw ?: return // never loaded: nothing to project onto
            val left = ingredientLeft(upstream)
            // Every line is counted with its fourth flag cleared.
            val counted = lines.map { it.copy(it.component1(), it.component2(), it.component3(), false) }
            for ((ingredientId, units) in WatchedStockRules.unitsByIngredient(upstream, counted) ) {
                // Zero or negative totals take no hold.
                if (units.signum() <= 0) continue
                // An ingredient absent from the snapshot gets no hold.
                val currentLeft = left[ingredientId] ?: continue
                // Earlier holds are subtracted too, so stacked sales each expect a lower figure:
                // left 10, held 3, this sale 2 gives expectLeft 5.
                val expectLeft = currentLeft.subtract(held(ingredientId)).subtract(units)
                holds.add(Hold(ingredientId, units, expectLeft, clock()))
            }
            publish()
        }
    }

    /** Drop the snapshot and every hold. [refresh] repopulates. */
    fun reset() {
        synchronized(holds) {
            raw = null
            holds.clear()
            // Set directly rather than through publish, since raw and the holds are already empty.
            state.value = null
        }
    }

    /** Held units for one ingredient. */
    private fun held(ingredientId: String): BigDecimal = holds
        .filter { it.ingredientId == ingredientId }
        .fold(BigDecimal.ZERO) { acc, h -> acc.add(h.units) }

    /** Per-ingredient amount left in one snapshot. */
    private fun ingredientLeft(snap: WatchedStockSnapshot?): Map<String, BigDecimal> =
        snap?.dishes?.values.orEmpty().flatMap { it.allUses }.associate { it.ingredientId to it.ingredientLeft }

    /**
     * Republish `raw` with every outstanding hold applied to the ingredient figures and the dish
     * counts. Without a snapshot or without holds, `raw` is published as is.
     */
    private fun publish() {
        val upstream = raw
        // With no holds, the published snapshot is the same object as raw.
        if (upstream == null || holds.isEmpty()) {
            state.value = upstream
            return
        }
        val dishes = upstream.dishes.mapValues { (_, dish) ->
            val uses = dish.allUses.map { u ->
                val left = publishLeft(u.ingredientId, u.ingredientLeft)
                u.copy(ingredientLeft = left)
            }
            // Portions are the floor over every ingredient use, capped by the dish's own count.
            val portions = uses.minOf { u ->
                u.ingredientLeft.divide(u.perPortion, 0, RoundingMode.FLOOR)
            }
            // Taking the min means holds can only lower the upstream dish count, never raise it.
            dish.copy(left = dish.left.min(portions), ingredientLeft = publishLeft(dish.ingredientId, dish.ingredientLeft), uses = uses)
        }
        state.value = upstream.copy(dishes = dishes)
    }

    /** A fetched ingredient figure minus our held sales, never negative (sold out). */
    private fun publishLeft(ingredientId: String, fetched: BigDecimal): BigDecimal =
        fetched.subtract(held(ingredientId)).max(BigDecimal.ZERO)

    /**
     * A local sale that the snapshot does not reflect yet. [expectLeft] is in the SAME unit as
     * `ingredientLeft`: it is what upstream shows once it counts this sale.
     */
    private data class Hold(
        val ingredientId: String,
        val units: BigDecimal,
        val expectLeft: BigDecimal,
        val atMillis: Long,
    )

    companion object {
        /** How long a hold may wait for upstream to show it before it is dropped. */
        const val HOLD_MILLIS = 120_000L
    }
}
