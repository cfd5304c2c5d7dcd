/*
 * Mirrors buffet pricing rules locally, storing each rule as JSON beside its own id and its
 * package and guest category ids as string columns. forPackage narrows rows by package id, while
 * all returns every row. Reads decode only the JSON, and runCatching turns any failure into Unit,
 * an empty list or 0.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.BuffetMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.BuffetPricingRule
import com.garnevel.core.wire.JsonCodec
import java.util.UUID

/**
 * Local mirror for buffet [BuffetPricingRule] rows, one per (package, guest category). Mirrors
 * [BuffetPackageStore]'s shape.
 */
class BuffetPricingRuleStore(db: GarneVelDatabase) {
    private val queries: BuffetMirrorQueries = db.buffetMirrorQueries

    fun upsert(rule: BuffetPricingRule): Any =
        runCatching {
            queries.upsertBuffetPricingRule(
                id = rule.buffetPricingRuleId.toString(),
                packageId = rule.buffetPackageId.toString(),
                categoryId = rule.buffetGuestCategoryId.toString(),
                json = JsonCodec.encodeBuffetPricingRule(rule),
            )
        }.getOrDefault(Unit)

    /** Every pricing rule for one package. */
    fun forPackage(packageId: UUID): List<BuffetPricingRule> =
        runCatching {
            // The UUID is matched in its toString form, the same form upsert writes, so this
            // lookup only finds rows while both sides keep using UUID.toString.
            queries.selectBuffetPricingRulesForPackage(packageId.toString()).executeAsList()
                .map { JsonCodec.decodeBuffetPricingRule(it) }
        }.getOrDefault(emptyList())

    fun all(): List<BuffetPricingRule> =
        runCatching {
            queries.selectAllBuffetPricingRules().executeAsList()
                .map { JsonCodec.decodeBuffetPricingRule(it) }
        }.getOrDefault(emptyList())

    fun count(): Long =
        runCatching { queries.countBuffetPricingRules().executeAsOne() }.getOrDefault(0L)
}
