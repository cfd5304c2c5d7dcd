package com.garnevel.feature.checkout

import com.garnevel.core.model.BatchStatus
import com.garnevel.core.model.InventoryLot
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID

/**
 * Batch / lot FEFO selection and dispensing-block logic. **Pure and stateless**: money stays
 * [BigDecimal], time is taken as arguments.
 *
 * The default choice among sellable lots is **FEFO, the nearest still-non-expired batch first**.
 * [suggest] returns that lot and never changes the price.
 */
object BatchSelector {

    /**
     * Classify [lot] against [today].
     *
     * - [BatchStatus.Recalled] / [BatchStatus.Quarantined] → the corresponding block.
     * - quantity ≤ 0 → [BatchBlock.OutOfStock].
     * - an [BatchStatus.Expired] flag → [BatchBlock.Expired], with or without an expiry date.
     * - no expiry + [requireExpiryForControlled] → [BatchBlock.NoExpiryRecorded], otherwise
     *   [BatchBlock.None].
     * - expiry in the past → [BatchBlock.Expired].
     * - otherwise → [BatchBlock.None].
     *
     * @param requireExpiryForControlled when true a line must carry an expiry date to be sellable.
     */
    fun validate(
        lot: InventoryLot,
        today: LocalDate,
        requireExpiryForControlled: Boolean = true,
    ): BatchBlock {
        val expiry = lot.expiryDate
        return when {
            // Recall and quarantine are checked first, so they win even when the lot is also empty
            // or past expiry.
            lot.batchStatus == BatchStatus.Recalled -> BatchBlock.Recalled
            lot.batchStatus == BatchStatus.Quarantined -> BatchBlock.Quarantined
            // Quantity 0 or negative never sells.
            lot.quantity <= BigDecimal.ZERO -> BatchBlock.OutOfStock
            lot.batchStatus == BatchStatus.Expired -> BatchBlock.Expired
            // Undated lots are settled here, so the date comparison below never sees a null
            // expiry.
            expiry == null -> if (requireExpiryForControlled) BatchBlock.NoExpiryRecorded else BatchBlock.None
            // Strict less-than, so a lot whose expiry equals today still sells; it blocks from the
            // following day.
            expiry < today -> BatchBlock.Expired
            else -> BatchBlock.None
        }
    }

    /** A lot may be dispensed only when [validate] reports no [BatchBlock]. */
    fun canDispense(
        lot: InventoryLot,
        today: LocalDate,
        requireExpiryForControlled: Boolean = true,
    ): Boolean = validate(lot, today, requireExpiryForControlled) == BatchBlock.None

    /**
     * The FEFO-ordered list of dispensable lots among [lots], sorted **nearest expiry first**
     * (no-expiry lots sort last). Ties broken by lot number so the order is deterministic.
     */
    fun selectable(
        lots: List<InventoryLot>,
        today: LocalDate,
        requireExpiryForControlled: Boolean = true,
    ): List<InventoryLot> = lots
        .filter { canDispense(it, today, requireExpiryForControlled) }
        .sortedWith(compareBy<InventoryLot> { it.expiryDate ?: LocalDate.MAX }.thenBy { it.lotNo })

    /**
     * The FEFO default: the nearest-expiry dispensable lot, or `null` when nothing is sellable.
     * This is a suggestion, not a price override.
     */
    fun suggest(
        lots: List<InventoryLot>,
        today: LocalDate,
        requireExpiryForControlled: Boolean = true,
    ): InventoryLot? = selectable(lots, today, requireExpiryForControlled).firstOrNull()

    /**
     * Resolve a [scan] to a lot in [lots] by its decoded batch/lot number (case-insensitive).
     * A scan without a batch number resolves nothing. Returns `null` when the decoded batch has
     * no matching lot line.
     */
    fun matchScan(lots: List<InventoryLot>, scan: Gs1Scan): InventoryLot? {
        // A blank batch number is treated like a missing one and matches nothing.
        val batchNo = scan.batchNo?.takeIf { it.isNotBlank() } ?: return null
        // When several lots share a number differing only in case, the first in list order wins.
        return lots.firstOrNull { it.lotNo.equals(batchNo, ignoreCase = true) }
    }

    /**
     * Restrict [lots] to those sellable at [storeId]: lots without a store always count;
     * a store-pinned lot counts only for its own store. A null [storeId] returns [lots] unchanged.
     */
    fun atStore(lots: List<InventoryLot>, storeId: UUID?): List<InventoryLot> {
        // With no store, lots pinned to any store stay in the result.
        if (storeId == null) return lots
        // Unpinned lots pass for every store.
        return lots.filter { it.storeId == null || it.storeId == storeId }
    }

    /**
     * True when [lot]'s remaining stock can cover [requested] more units on top of the [held]
     * quantity already reserved in the cart.
     */
    fun covers(lot: InventoryLot, held: BigDecimal, requested: BigDecimal): Boolean =
        lot.quantity - held >= requested

    /** The quantity of [lot] still free to add once [held] is reserved in the cart (never < 0). */
    fun remaining(lot: InventoryLot, held: BigDecimal): BigDecimal =
        (lot.quantity - held).max(BigDecimal.ZERO)

    /**
     * True when the lot expires on or before [today] + [withinDays]. A lot with no expiry
     * returns false.
     */
    fun expiresSoon(lot: InventoryLot, today: LocalDate, withinDays: Long = 90L): Boolean {
        val expiry = lot.expiryDate ?: return false
        // Inclusive bound and no lower limit: already-expired lots also return true. With today 1
        // Jan 2025 and the default 90 days, the cutoff is 1 Apr 2025.
        return expiry <= today.plusDays(withinDays)
    }
}
