package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.ReturnPolicyMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.ReturnPolicy
import com.garnevel.core.wire.JsonCodec

class ReturnPolicyStore(db: GarneVelDatabase) {
    private val q: ReturnPolicyMirrorQueries = db.returnPolicyMirrorQueries

    fun upsert(p: ReturnPolicy): QueryResult<Long> = q.upsertReturnPolicy(p.returnPolicyId.toString(), JsonCodec.encodeReturnPolicy(p))

    /**
     * Any query or decode failure yields an empty list, indistinguishable from having no policies.
     */
    fun all(): List<ReturnPolicy> =
        runCatching { q.selectAllReturnPolicies().executeAsList().map(JsonCodec::decodeReturnPolicy) }.getOrElse { emptyList() }

    /**
     * A failed count reads as 0.
     */
    fun count(): Long =
        runCatching { q.countAll().executeAsOne() }.getOrDefault(0L)

    /**
     * Atomically replaces the return policies — delete-all then upsert every row inside one
     * transaction. Readers therefore never observe a half-wiped table. Returns `true` on success;
     * `false` if the transaction failed, in which case the previous policies remain intact.
     */
    fun replaceAll(policies: List<ReturnPolicy>): Boolean =
        runCatching {
            q.transaction {
                q.deleteAllReturnPolicies()
                policies.forEach { upsert(it) }
            }
        }.isSuccess
}
