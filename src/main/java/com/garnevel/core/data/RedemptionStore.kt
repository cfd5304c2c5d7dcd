/*
 * Keeps a local mirror of coupon usages and promotion redemptions, storing each record as a JSON
 * body under its id. Coupon usages also get coupon, date and receipt columns, which the receipt
 * lookup and the counts query. Any exception from the database or JsonCodec is caught: writes then
 * return false, single reads return null, list reads return an empty list and counts return zero.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.RedemptionMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.CouponUsage
import com.garnevel.core.model.PromotionRedemption
import com.garnevel.core.wire.JsonCodec
import java.time.LocalDate
import java.util.UUID

/**
 * Локальная копия использований купонов и погашений акций. Данные полностью в колонке
 * `body` (JSON); `couponId`/`date`/`receiptId` вынесены для выборок.
 */
class RedemptionStore(db: GarneVelDatabase) {

    private val q = db.redemptionMirrorQueries

    // --- coupon_usage ---

    fun upsertCouponUsage(u: CouponUsage): Boolean = runCatching {
        q.upsertCouponUsage(
            id = u.couponUsageId.toString(),
            json = JsonCodec.encodeCouponUsage(u),
            couponId = u.couponId.toString(),
            usedOn = u.date.toString(),
            receiptId = u.receiptId.toString(),
        )
        // True is returned only when both encoding and the query finished without throwing.
        true
    }.getOrDefault(false)

    fun couponUsageById(id: UUID): CouponUsage? =
        runCatching {
            // If the query yields more than one row, executeAsOneOrNull throws, and runCatching
            // turns that into null, the same result as a missing row.
            q.selectCouponUsageById(id.toString()).executeAsOneOrNull()?.let { JsonCodec.decodeCouponUsage(it) }
        }.getOrNull()

    /** Использования купонов по одному чеку. */
    fun couponUsagesForReceipt(receiptId: UUID): List<CouponUsage> =
        runCatching {
            // One row that fails to decode empties the whole result, because the decode runs
            // inside the same runCatching.
            q.selectCouponUsagesByReceipt(receiptId.toString()).executeAsList()
                .map { JsonCodec.decodeCouponUsage(it) }
        }.getOrDefault(emptyList())

    // --- promotion_redemption ---

    fun upsertPromotionRedemption(r: PromotionRedemption): Boolean = runCatching {
        // Only the id and body are written, so redemptions can be found by id but not filtered by
        // any other field.
        q.upsertPromotionRedemption(
            id = r.promotionRedemptionId.toString(),
            json = JsonCodec.encodePromotionRedemption(r),
        )
        true
    }.getOrDefault(false)

    fun promotionRedemptionById(id: UUID): PromotionRedemption? =
        runCatching {
            q.selectPromotionRedemptionById(id.toString()).executeAsOneOrNull()
                ?.let { JsonCodec.decodePromotionRedemption(it) }
        }.getOrNull()

    /** Счётчики; при ошибке БД — 0. */
    fun couponUsageCount(): Long = runCatching { q.countCouponUsages().executeAsOne() }.getOrDefault(0L)

    fun couponUsageCountFor(couponId: UUID): Int = runCatching {
        q.countCouponUsagesByCoupon(couponId.toString()).executeAsOne().toInt()
    }.getOrDefault(0)

    fun couponUsageCountFor(couponId: UUID, date: LocalDate): Int = runCatching {
        // The date goes in as LocalDate.toString(), the same text form upsertCouponUsage stores in
        // usedOn, so the two values can match.
        q.countCouponUsagesByCouponOnDate(couponId.toString(), date.toString()).executeAsOne().toInt()
    }.getOrDefault(0)

    fun promotionRedemptionCount(): Long =
        runCatching { q.countPromotionRedemptions().executeAsOne() }.getOrDefault(0L)
}
