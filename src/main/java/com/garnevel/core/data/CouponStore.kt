package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.CouponMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.Coupon
import com.garnevel.core.model.CouponDateStatus
import com.garnevel.core.wire.JsonCodec
import java.time.LocalDate

class CouponStore(db: GarneVelDatabase) {
    private val q = db.couponMirrorQueries

    fun upsert(c: Coupon): QueryResult<Long> =
        q.upsertCoupon(c.couponId.toString(), JsonCodec.encodeCoupon(c), c.code)

    /**
     * Any failure, including a decode error, returns null, the same as no match.
     */
    fun byCode(code: String): Coupon? = runCatching {
        q.selectCouponByCode(code.trim()).executeAsOneOrNull()?.let(JsonCodec::decodeCoupon)
    }.getOrNull()

    /**
     * Total coupons in the mirror; 0 when the query fails.
     */
    fun count(): Long = runCatching { q.countAll().executeAsOne() }.getOrNull() ?: 0L

    /**
     * Coupons a cashier may pick without a code: flagged "show without code",
     * not discontinued, and active as of [businessDate]. Sorted by name,
     * case-insensitively; empty when the query fails.
     */
    fun selectable(businessDate: LocalDate): List<Coupon> = runCatching {
        // Every row is decoded and filtered in memory; one row that fails to decode makes the
        // whole result empty.
        q.selectAllCoupons().executeAsList()
            .map(JsonCodec::decodeCoupon)
            .filter { it.showWithoutCode && !it.isDiscontinued && it.dateStatus(businessDate) == CouponDateStatus.Active }
            .sortedBy { it.name.lowercase() }
    }.getOrDefault(emptyList())

    /**
     * Replace the coupon mirror with [coupons] in one transaction. Returns false
     * on storage failure.
     */
    fun replaceAll(coupons: List<Coupon>): Boolean = runCatching {
        // Delete and reinsert share one transaction, so a failure part way rolls back and the
        // previous mirror stays in place.
        q.transaction {
            q.deleteAllCoupons()
            coupons.forEach(::upsert)
        }
        true
    }.getOrDefault(false)
}
