/*
 * Writes a sale's voucher-related records (coupon usages, customer rows, loyalty point movements
 * and promotion redemptions) into local mirror tables and queues each one in the message outbox.
 * applySale walks the records in the given order, rewrites loyalty point rows with a computed
 * balance and customer rows with the projected loyalty balance, and hands every row to apply.
 * apply decodes the row by entity name, requires the decoded id to equal the given id, upserts it,
 * and then enqueues it. Point rows must come before their customer's row, or that customer row
 * keeps the stored balance.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.wire.JsonCodec
import java.math.BigDecimal
import java.time.OffsetDateTime
import java.util.UUID

class ShoppingVoucherRecordStore(private val db: GarneVelDatabase) {
    /**
     * One outbox instance serves every apply call on this store.
     */
    private val outbox = MessageOutbox(db)
    fun applySale(records: List<Triple<String, UUID, String>>, receiptId: UUID, timestamp: OffsetDateTime) {
        /*
         * Keep each customer's running loyalty balance across the records, so
         * several point movements for the same customer build on each other
         * in the order they are applied.
         */
        val customerStore = CustomerStore(db)
        // Keyed by customer id; an entry is seeded from the stored customer the first time that
        // customer's point row appears.
        val projectedCustomerBalances = linkedMapOf<UUID, BigDecimal>()
        records.forEach { (entity, id, json) ->
            var storedJson = json
            when (entity) {
                "LoyaltyProgramPoint" -> {
                    val point = JsonCodec.decodeLoyaltyProgramPoint(json)
                    // A point for a customer with no stored row makes requireNotNull throw
                    // IllegalArgumentException.
                    val sourceBalance = projectedCustomerBalances.getOrPut(point.customerId) {
                        requireNotNull(customerStore.getById(point.customerId)).loyaltyPointsBalance
                    }
                    // Example: stored balance 100, pointsIn 10, pointsOut 30 gives 80, and the
                    // next point for that customer starts from 80.
                    val resultingBalance = sourceBalance.plus(point.pointsIn).minus(point.pointsOut)
                    // A negative result throws IllegalStateException before this row is stored, so
                    // the remaining records are not applied.
                    check(resultingBalance >= BigDecimal.ZERO) {
                        "The saved redemption exceeds the current local loyalty balance; reconcile before completing"
                    }
                    projectedCustomerBalances[point.customerId] = resultingBalance
                    // The stored JSON carries the computed balanceAfter in place of the incoming
                    // value.
                    storedJson = JsonCodec.encodeLoyaltyProgramPoint(point.copy(balanceAfter = resultingBalance))
                }
                "Customer" -> {
                    // The incoming customer JSON is not used; the stored customer is re-encoded,
                    // keeping its balance when no point rows touched it.
                    val customer = requireNotNull(customerStore.getById(id))
                    storedJson = JsonCodec.encodeCustomer(
                        customer.copy(loyaltyPointsBalance = projectedCustomerBalances.getOrElse(id) { customer.loyaltyPointsBalance }),
                    )
                }
                else -> Unit
            }
            apply(entity, id, storedJson, timestamp)
        }
        val sales = SalesStore(db)
        // The receipt must already exist, even when no balance changed.
        val receipt = requireNotNull(sales.receipt(receiptId))
        // Only updated when the receipt's customer had at least one point row.
        projectedCustomerBalances[receipt.customerId]?.let { projectedBalance ->
            // The receipt header carries the customer's final projected balance.
            sales.upsertReceipt(
                receipt.copy(loyaltyPointsBalanceAtSale = projectedBalance),
            )
        }
    }
    fun apply(entity: String, id: UUID, json: String, timestamp: OffsetDateTime) {
        // Unknown entity names throw before anything is written or enqueued.
        when (entity) {
            "CouponUsage" -> JsonCodec.decodeCouponUsage(json).also { require(it.couponUsageId == id) }.let { usage ->
                db.redemptionMirrorQueries.upsertCouponUsage(id.toString(), json, usage.couponId.toString(), usage.date.toString(), usage.receiptId.toString())
            }
            "Customer" -> JsonCodec.decodeCustomer(json).also { require(it.customerId == id) }.let { customer ->
                // Keep the locally stored credit balance rather than the one in the record.
                val store = CustomerStore(db)
                // Falls back to the record's own value when the customer is not stored yet.
                val currentBalance = store.getById(id)?.currentArBalance ?: customer.currentArBalance
                store.upsert(customer.copy(currentArBalance = currentBalance))
            }
            "LoyaltyProgramPoint" -> JsonCodec.decodeLoyaltyProgramPoint(json).also { require(it.loyaltyProgramPointId == id) }.let { point ->
                db.loyaltyProgramPointMirrorQueries.upsertLoyaltyProgramPoint(id.toString(), json, point.ticketId.toString())
            }
            "PromotionRedemption" -> JsonCodec.decodePromotionRedemption(json).also { require(it.promotionRedemptionId == id) }.let {
                db.redemptionMirrorQueries.upsertPromotionRedemption(id.toString(), json)
            }
            else -> error("No shopping voucher record adapter for $entity")
        }
        // Customer rows are queued as "Update" and every other entity as "Create".
        outbox.enqueueForDrain(entity, id.toString(), entity, timestamp, if (entity == "Customer") "Update" else "Create")
    }
}
