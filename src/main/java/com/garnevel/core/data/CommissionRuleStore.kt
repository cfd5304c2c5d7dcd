/*
 * Mirrors commission rules as JSON rows with a product id and a 0/1 active flag. Writes and reads
 * swallow failures, except delete, which lets them reach the caller.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.TyreMirrorQueries
import com.garnevel.core.model.CommissionRule
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Commission-rule mirror.
 */
class CommissionRuleStore(db: GarneVelDatabase) {

    private val q: TyreMirrorQueries = db.tyreMirrorQueries

    /**
     * Returns Unit whether the write succeeded or failed, so callers cannot tell the two apart.
     */
    fun upsert(rule: CommissionRule) = runCatching {
        q.upsertCommissionRule(
            id = rule.commissionRuleId.toString(),
            productId = rule.productId.toString(),
            json = JsonCodec.encodeCommissionRule(rule),
            isActive = if (rule.isActive) 1L else 0L,
        )
    }.getOrDefault(Unit)

    /**
     * Active rules parsed from mirror rows. Empty on absence or any failure.
     */
    fun active(): List<CommissionRule> = runCatching {
        // One undecodable row makes the whole list empty.
        q.selectActiveCommissionRules().executeAsList()
            .map { JsonCodec.decodeCommissionRule(it) }
    }.getOrDefault(emptyList())

    fun count(): Long = runCatching { q.countCommissionRules().executeAsOne() }.getOrDefault(0L)

    /**
     * Hands the driver's QueryResult for the delete back to the caller.
     */
    internal fun delete(id: UUID): QueryResult<Long> = q.deleteCommissionRule(id.toString())
}
