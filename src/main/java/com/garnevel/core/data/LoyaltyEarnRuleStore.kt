package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.LoyaltyEarnRuleMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.LoyaltyEarnRule
import com.garnevel.core.wire.JsonCodec

/**
 * A simple local mirror of the loyalty earn rules: the whole set is replaced at once
 * and read back as the active rules.
 */
class LoyaltyEarnRuleStore(db: GarneVelDatabase) {
    private val q: LoyaltyEarnRuleMirrorQueries = db.loyaltyEarnRuleMirrorQueries

    /**
     * Whether the last read of the mirror failed, so pricing right now runs with no
     * rules - the base rate - rather than the configured ones.
     */
    @Volatile
    var mirrorUnavailable: Boolean = false
        private set

    /**
     * isDiscontinued is stored as a 1/0 flag next to the JSON.
     */
    fun upsert(rule: LoyaltyEarnRule): QueryResult<Long> = q.upsertLoyaltyEarnRule(
        rule.loyaltyEarnRuleId.toString(),
        JsonCodec.encodeLoyaltyEarnRule(rule),
        if (rule.isDiscontinued) 1L else 0L,
    )

    fun active(): List<LoyaltyEarnRule> = runCatching {
        val rows = q.selectActiveLoyaltyEarnRules().executeAsList()
        // The flag is cleared as soon as the query succeeds. Decode failures below drop single
        // rules but do not set it.
        mirrorUnavailable = false
        rows.mapNotNull { json ->
            runCatching { JsonCodec.decodeLoyaltyEarnRule(json) }.getOrElse {
                System.err.println("LoyaltyEarnRuleStore: skipping a rule this build cannot decode: $it")
                null
            }
        }
    }.getOrElse {
        // An empty set still lets a sale price at the base rate; the failure is flagged and logged.
        mirrorUnavailable = true
        System.err.println("LoyaltyEarnRuleStore: could not read earn rules - every sale earns the base rate until re-provisioning: $it")
        emptyList()
    }

    /**
     * Replace the whole set: rules not in [rules] are deleted. On failure the stored
     * rules stay as they are and false is returned.
     */
    fun replaceAll(rules: List<LoyaltyEarnRule>): Boolean = runCatching {
        // The delete and the upserts run in one transaction, so a failing upsert also undoes the
        // delete.
        q.transaction {
            q.deleteAllLoyaltyEarnRules()
            rules.forEach { upsert(it) }
        }
        true
    }.getOrElse {
        System.err.println("LoyaltyEarnRuleStore: could not refresh earn rules, they stay as they are: $it")
        false
    }

    /** How many rules are held, or 0 if the mirror cannot be read. */
    fun count(): Long = runCatching { q.countAll().executeAsOne() }.getOrDefault(0L)
}
