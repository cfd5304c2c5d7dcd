package com.garnevel.core.provisioning

import java.util.UUID

/**
 * Thin per-flow wrapper delegating to [FullCodeRedeemer]; each call is stamped with this flow's [owner].
 */
class FullCodeFlow(private val engine: FullCodeRedeemer, private val owner: UUID) {

    /** Set by the engine's completion-cleanup callback passed from [completePairing]. */
    @Volatile
    var completionCleanupPending: Boolean = false
        private set

    suspend fun redeem(
        baseUrl: String,
        setupCode: String,
        acceptedModes: Set<String>? = null,
        onWaiting: () -> Unit = {},
    ): ProvisionResult = engine.redeem(owner, baseUrl, setupCode, onWaiting, acceptedModes)

    /**
     * Unlike the other calls, this check passes no owner to the engine.
     */
    suspend fun hasPending(baseUrl: String, setupCode: String): Boolean =
        engine.hasPending(baseUrl, setupCode)

    fun release(baseUrl: String? = null, setupCode: String? = null): Boolean =
        engine.release(owner, baseUrl, setupCode)

    /** Delegates to the engine with [owner] and a callback that updates [completionCleanupPending]. */
    suspend fun <T> completePairing(pair: suspend () -> T): T =
        engine.completePairing(owner, { completionCleanupPending = it }, pair)

    /**
     * Runs the engine's completion step with a no-op pairing action.
     */
    suspend fun completeCurrent() = completePairing { }
}
