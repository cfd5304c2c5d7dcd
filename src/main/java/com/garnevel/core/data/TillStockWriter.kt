package com.garnevel.core.data

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PosDevice
import com.garnevel.core.model.Product
import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.TillStockCountLine
import com.garnevel.core.model.TillStockMovement
import com.garnevel.core.model.TillStockMovementType
import com.garnevel.core.model.TillStockTransfer
import com.garnevel.core.model.TillStockTransferItem
import com.garnevel.core.model.TillStockTransferStatus
import com.garnevel.feature.till.TillStockCustody

import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Writes till stock.
 *
 * Every write follows the same three steps:
 *  1. decide what it needs to write
 *  2. write it to the local store
 *  3. queue it for the server
 */
class TillStockWriter(
    private val store: TillStockStore,
    private val outbox: MessageOutbox,
    private val products: ProductStore,
    private val sales: SalesStore,
    private val newId: () -> UUID,
) {
    /** The products this feature counts: till-controlled and not discontinued, sorted by name. */
    fun controlledProducts(): List<Product> =
        products.tillControlled().filter { !it.isDiscontinued }.sortedBy { it.name }

    /** What a cashier should receive on this device, from its closing counts.
     *  Empty for an unset device. */
    fun expectedOpening(deviceId: UUID): Map<UUID, BigDecimal> =
        if (deviceId == EMPTY_UUID) {
            // An unset device returns an empty map without reading any counts.
            emptyMap()
        } else {
            TillStockCustody.expectedOpening(store.closingCountsForDevice(deviceId))
        }

    /** What a close-out should find on this till, from its movements, the
     *  lines sold on it and its pending outbound transfers. */
    fun expectedClosing(till: SalesTill): Map<UUID, BigDecimal> {
        // An unset till returns an empty map without touching the store or sales.
        if (till.salesTillId == EMPTY_UUID) {
            return emptyMap()
        }
        // If the tickets cannot be loaded, the error reaches the caller, so the expected figures
        // are never built from movements and pending outbound transfers alone.
        val soldLines = sales.ticketsByTill(till.salesTillId)
            .flatMap { ticket ->
                // One ticket's lines failing to load fails the whole calculation
                // rather than leaving that ticket's lines out.
                sales.lineItemsByTicket(ticket.ticketId)
            }
        return TillStockCustody.expectedClosing(
            movements = store.movementsForTill(till.salesTillId),
            lineItems = soldLines,
            pendingOutbound = store.pendingOutbound(till.salesTillId),
        )
    }

    // ── Counts ─────────────────────────────────────────────────────────────

    fun recordOpeningCounts(
        till: SalesTill, device: PosDevice, lines: List<TillStockCountLine>, now: OffsetDateTime,
    ) = recordCounts(till, device, lines, TillStockMovementType.OpeningCount, now)

    fun recordClosingCounts(
        till: SalesTill, device: PosDevice, lines: List<TillStockCountLine>, now: OffsetDateTime,
    ) = recordCounts(till, device, lines, TillStockMovementType.ClosingCount, now)

    private fun recordCounts(
        till: SalesTill, device: PosDevice, lines: List<TillStockCountLine>,
        type: TillStockMovementType, now: OffsetDateTime,
    ) {
        // Taken once so every line of one count shares the same movement date.
        val date = now.toLocalDate()
        for (line in lines) {
            // The id is looked up by till, product and count type, so an opening count and a
            // closing count for the same product keep separate ids.
            persist(
                TillStockMovement(
                    // Re-counting replaces what was counted rather than adding
                    // to it, so the same id goes down again: there is no
                    // delta to record, only a final number.
                    tillStockMovementId = store.movementIdForCount(till.salesTillId, line.productId, type.name)
                        ?: newId(),
                    salesTillId = till.salesTillId,
                    storeId = till.storeId,
                    deviceId = device.posDeviceId,
                    type = type,
                    productId = line.productId,
                    code = line.code,
                    name = line.name,
                    quantity = line.countedQuantity,
                    expectedQuantity = line.expectedQuantity,
                    varianceQuantity = line.variance,
                    varianceReason = line.varianceReason,
                    performedById = till.cashierId,
                    performedByName = till.cashier,
                    timestamp = now,
                    date = date,
                ),
            )
        }
    }

    /** Records one movement of a product on the till, costed at the
     *  product's current buying price.
     */
    fun recordMovement(
        till: SalesTill, device: PosDevice, type: TillStockMovementType,
        product: Product, quantity: BigDecimal, reference: String?, now: OffsetDateTime,
    ): TillStockMovement {
        // A fresh id on every call, so recording the same movement twice stores two movements.
        val movement = TillStockMovement(
            tillStockMovementId = newId(),
            salesTillId = till.salesTillId,
            storeId = till.storeId,
            deviceId = device.posDeviceId,
            type = type,
            productId = product.productId,
            code = product.code,
            name = product.name,
            quantity = quantity,
            // The cost is stamped as the movement is made.
            unitCost = product.buying,
            note = reference,
            performedById = till.cashierId,
            performedByName = till.cashier,
            timestamp = now,
            date = now.toLocalDate(),
        )
        persist(movement)
        return movement
    }

    // ── Transfers ──────────────────────────────────────────────────────────

    /**
     * Create the Pending transfer.
     *
     * Creating a transfer does not write any stock movement; movements are
     * written only on Accept.
     */
    fun createTransfer(
        fromTill: SalesTill, fromDevice: PosDevice,
        toTillId: UUID, toTillLabel: String?, toDeviceId: UUID,
        items: List<TillStockTransferItem>, note: String?, now: OffsetDateTime,
    ): TillStockTransfer {
        val transfer = TillStockTransfer(
            tillStockTransferId = newId(),
            storeId = fromTill.storeId,
            fromTillId = fromTill.salesTillId,
            fromTillNo = fromTill.no,
            fromDeviceId = fromDevice.posDeviceId,
            toTillId = toTillId,
            toTillNo = toTillLabel,
            toDeviceId = toDeviceId,
            status = TillStockTransferStatus.Pending,
            items = items,
            initiatedById = fromTill.cashierId,
            initiatedByName = fromTill.cashier,
            initiatedAt = now,
            note = note,
            date = now.toLocalDate(),
        )
        // Only the transfer is written and queued here. Stock does not change until acceptTransfer
        // writes the two legs.
        persist(transfer, now, "CreateTillStockTransfer")
        return transfer
    }

    fun pendingOutbound(tillId: UUID): List<TillStockTransfer> = store.pendingOutbound(tillId)

    fun pendingIncoming(tillId: UUID): List<TillStockTransfer> = store.pendingIncoming(tillId)

    /**
     * Accept a pending transfer, moving the received quantities out of the
     * source till and into this one.
     *
     * Atomic: both movements and the transfer commit together or not at all,
     * so stock can never end up removed from the source without arriving at
     * the target (or vice versa). False if the transfer is no longer Pending.
     */
    fun acceptTransfer(
        transfer: TillStockTransfer, toTill: SalesTill, toDevice: PosDevice,
        receivedByProduct: Map<UUID, BigDecimal>, now: OffsetDateTime,
    ): Boolean {
        // Only a Pending transfer can be accepted.
        if (transfer.status != TillStockTransferStatus.Pending) {
            // Nothing is written or queued when the transfer is not Pending.
            return false
        }
        val date = now.toLocalDate()
        // A product missing from receivedByProduct is taken as received in full. For example, an
        // item of 10 with no entry gets 10, and with an entry of 8 gets 8.
        val acceptedItems = transfer.items.map { item ->
            item.copy(receivedQuantity = receivedByProduct[item.productId] ?: item.quantity)
        }
        // persist throws on a failed local write, which ends this block before the transfer is
        // written as Accepted.
        return store.inTransaction {
            for (item in acceptedItems) {
                val accepted = item.receivedQuantity ?: item.quantity
                // Both legs carry the same accepted quantity, so the source loses exactly what the
                // target gains. Both are stamped with the accepting cashier from toTill.
                persist(transferLeg(transfer.fromTillId, transfer.fromDeviceId, TillStockMovementType.TransferOut, transfer, item, accepted, toTill, now, date))
                persist(transferLeg(transfer.toTillId, toDevice.posDeviceId, TillStockMovementType.TransferIn, transfer, item, accepted, toTill, now, date))
            }
            // The transfer is written after all its movements, inside the same block, so it is
            // never marked Accepted unless every leg was written first.
            persist(
                transfer.locallyChanged().copy(
                    status = TillStockTransferStatus.Accepted,
                    items = acceptedItems,
                    acceptedAt = now,
                    acceptedById = toTill.cashierId,
                    acceptedByName = toTill.cashier,
                ),
                now,
                "AcceptTillStockTransfer",
            )
            true
        }
    }

    /** Cancels a Pending transfer. False if it is no longer Pending. */
    fun cancelTransfer(transfer: TillStockTransfer, now: OffsetDateTime): Boolean {
        if (transfer.status != TillStockTransferStatus.Pending) {
            return false
        }
        // No movements were written while the transfer was Pending, so cancelling has nothing to
        // reverse.
        persist(transfer.locallyChanged().copy(status = TillStockTransferStatus.Cancelled), now, "CancelTillStockTransfer")
        return true
    }

    /** Marks the transfer as changed locally so it is pushed, clearing its
     *  previous sync state.
     */
    private fun TillStockTransfer.locallyChanged(): TillStockTransfer =
        copy(syncStatus = SyncStatus.PendingPush, lastSyncError = null, drainedTimestamp = null)

    /**
     * toTillId and toDeviceId name the till and device the leg is written against. That is the
     * source for TransferOut and the target for TransferIn.
     */
    private fun transferLeg(
        toTillId: UUID, toDeviceId: java.util.UUID, movementType: TillStockMovementType,
        transfer: TillStockTransfer, item: TillStockTransferItem, accepted: BigDecimal,
        toTill: SalesTill, now: OffsetDateTime, date: java.time.LocalDate,
    ) = TillStockMovement(
        tillStockMovementId = newId(),
        salesTillId = toTillId,
        storeId = transfer.storeId,
        deviceId = toDeviceId,
        type = movementType,
        productId = item.productId,
        code = item.code,
        name = item.name,
        quantity = accepted,
        transferId = transfer.tillStockTransferId,
        performedById = toTill.cashierId,
        performedByName = toTill.cashier,
        timestamp = now,
        date = date,
    )

    // ── Single write point ─────────────────────────────────────────────────

    private fun persist(movement: TillStockMovement) {
        // A failed local write must fail loudly rather than be lost silently.
        if (!store.upsertMovement(movement)) {
            // Throwing here skips the outbox step, so nothing is queued for a record the local
            // store does not hold.
            throw TillStockPersistenceException(
                "could not write ${movement.type.name} for product ${movement.productId}",
            )
        }
        // The dedupe key is the entity type, shared by every movement. The movement id is carried
        // only in localKey.
        outbox.enqueueForDrain(
            entity = ENTITY_MOVEMENT,
            entityId = movement.tillStockMovementId.toString(),
            routingKey = ENTITY_MOVEMENT,
            at = movement.timestamp,
            id = "TillStock${movement.type.name}",
        )
    }

    /**
     * The transfer is queued with the caller's time, not a time read from the transfer.
     */
    private fun persist(transfer: TillStockTransfer, now: OffsetDateTime, syncTag: String) {
        if (!store.upsertTransfer(transfer)) {
            throw TillStockPersistenceException("could not write transfer ${transfer.tillStockTransferId}")
        }
        outbox.enqueueForDrain(
            entity = ENTITY_TRANSFER,
            entityId = transfer.tillStockTransferId.toString(),
            routingKey = ENTITY_TRANSFER,
            at = now,
            id = syncTag,
        )
    }

    /**
     * Each constant is used both as the outbox entity type and as its dedupe key.
     */
    companion object {
        const val ENTITY_MOVEMENT = "TillStockMovement"
        const val ENTITY_TRANSFER = "TillStockTransfer"
    }
}
