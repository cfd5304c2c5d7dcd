/*
 * Journals one pending shopping voucher sale per scope so that each step can be checked and
 * resumed. Callers go through prepare, then authorized, then completeLocal, then startEffect and
 * finishEffect for each follow-up effect, and finally finish; declined drops a sale that has no
 * authorization yet. Each step runs in one database transaction and reloads the stored row,
 * throwing if that row is missing or in the wrong state.
 */
package com.garnevel.core.data

import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.data.db.ShoppingVoucherJournalQueries
import com.garnevel.core.model.DeviceConfigurationGate
import java.util.UUID

/**
 * Crash journal for a pending shopping voucher sale, keyed by scope. The outbox
 * cursor is captured before local completion, and follow-up effects are tracked
 * until every required one is complete or skipped.
 */
class ShoppingVoucherJournal(private val db: GarneVelDatabase) {
    private val q = db.shoppingVoucherJournalQueries

    data class Pending(
        val operationId: UUID,
        val requestJson: String,
        val preparedJson: String,
        val authorizationJson: String?,
        val localComplete: Boolean,
    )

    fun load(scope: String): Pending? = q.selectPending(scope) { _, operation, request, prepared, authorization, complete ->
        Pending(UUID.fromString(operation), request, prepared, authorization, complete != 0L)
    }.executeAsOneOrNull()

    fun prepare(
        scope: String,
        operationId: UUID,
        requestJson: String,
        preparedJson: String,
        beforeInsert: () -> Unit = {},
    ) = DeviceConfigurationGate.locked {
        db.transaction {
            require(scope.isNotBlank() && operationId != UUID(0, 0))
            val existing = load(scope)
            // A repeated call with the same operation id and JSON does nothing, and any difference
            // throws. beforeInsert runs only when a new row is inserted, inside both the gate lock
            // and the transaction.
            if (existing == null) {
                beforeInsert()
                q.insertPending(scope, operationId.toString(), requestJson, preparedJson)
            } else require(existing.operationId == operationId && existing.requestJson == requestJson && existing.preparedJson == preparedJson) {
                "Recover the pending shopping voucher sale before starting another authorization."
            }
        }
    }

    /** Persist the external issuance before any local issuance completion. */
    fun authorized(scope: String, json: String) = db.transaction {
        val p = requireNotNull(load(scope))
        // Recording the same authorization JSON again is allowed, but a different one throws.
        require(p.authorizationJson == null || p.authorizationJson == json)
        q.authorizePending(json, scope)
    }

    fun completeLocal(scope: String, persist: () -> Unit) = db.transaction {
        val p = requireNotNull(load(scope))
        requireNotNull(p.authorizationJson)
        // The guard means persist runs at most once after local completion has been committed, so
        // retries skip it.
        if (!p.localComplete) {
            // The outbox id is read before persist, so the value passed to captureDrainClaims
            // reflects the outbox before this sale's own writes.
            val outboxLast = q.lastOutboxId().executeAsOne()
            persist()
            q.captureDrainClaims(p.operationId.toString(), outboxLast)
            q.completeLocal(scope)
        }
    }

    fun effects(scope: String) = q.selectEffects(scope) { effect, state -> effect to EffectState.valueOf(state) }
        .executeAsList().toMap()

    fun startEffect(scope: String, effectId: String): Boolean = db.transactionWithResult {
        val p = load(scope); require(p != null && p.localComplete); val current = effects(scope)
        // An effect already recorded in any state returns false, so each effect id starts at most
        // once per sale.
        if (effectId in current) return@transactionWithResult false
        q.setEffect(scope, effectId, EffectState.InFlight.name)
        true
    }

    fun finishEffect(scope: String, effectId: String, skipped: Boolean = false) = db.transaction {
        // Only an InFlight effect can be finished, so finishing it a second time throws.
        val p = load(scope); require(p != null && p.localComplete && effects(scope)[effectId] == EffectState.InFlight)
        q.setEffect(scope, effectId, if (skipped) EffectState.Skipped.name else EffectState.Complete.name)
    }

    fun finish(scope: String, requiredEffectIds: Set<String>) = db.transaction {
        val p = load(scope); require(p != null && p.localComplete)
        val state = effects(scope)
        // Effects outside requiredEffectIds may be in any state, and an empty set skips the check.
        require(requiredEffectIds.all { state[it] == EffectState.Complete || state[it] == EffectState.Skipped })
        // The completion is retained before the effects and the pending row are deleted.
        q.retainCompletion(scope)
        q.deleteEffects(scope)
        q.deletePending(scope)
    }

    fun declined(scope: String) = db.transaction {
        val p = requireNotNull(load(scope))
        // A sale with a stored authorization or with local completion cannot be declined.
        require(p.authorizationJson == null && !p.localComplete)
        q.deleteEffects(scope)
        q.deletePending(scope)
    }

    enum class EffectState { InFlight, Complete, Skipped }
}
