/*
 * Redeems a setup code against a provisioning server for one flow at a time and then completes the
 * stored attempt once pairing succeeds. Each flow from newFlow carries a random owner UUID, and
 * redeem, release and completePairing all use tryLock on a single mutex, so a busy caller fails at
 * once instead of waiting. The fields active, activeOwner and grant tie the redeemer to one
 * identity and owner until release or a successful completePairing clears them. Completions that
 * fail are kept in cleanupPending and retried by the next redeem.
 */
package com.garnevel.core.provisioning

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * pause runs between the two provisioning attempts and waits 500 ms by default.
 */
class FullCodeRedeemer(
    private val client: ProvisioningClient,
    private val attempts: ProvisionAttemptStore,
    private val beforeRedeem: () -> Unit,
    private val pause: suspend () -> Unit = { delay(500) },
) {
    private val operation = Mutex()
    // Holds identities whose attempt completion failed after pairing; the next redeem drains this
    // set before it does anything else.
    private val cleanupPending = mutableSetOf<String>()
    private var active: String? = null
    private var activeOwner: UUID? = null
    private var grant: ProvisionResult? = null

    fun newFlow() = FullCodeFlow(this, UUID.randomUUID())

    internal suspend fun redeem(
        owner: UUID,
        baseUrl: String,
        setupCode: String,
        onWaiting: () -> Unit = {},
        acceptedModes: Set<String>? = null,
    ): ProvisionResult {
        // tryLock does not suspend, so a second call made during a redeem or pairing throws at
        // once.
        if (!operation.tryLock()) throw ProvisionRedeemBusy()
        try {
            beforeRedeem()
            val identity = ProvisionAttemptIdentity.of(baseUrl, setupCode)
            // A different code, or the same code from another flow, is refused until the current
            // holder releases it or finishes pairing.
            if (active != null && (active != identity || activeOwner != owner)) {
                throw ProvisionRedeemBusy()
            }
            try {
                withContext(Dispatchers.IO) {
                    // Iterates over a copy so entries can be removed during the loop, and removes
                    // each one right after it completes, so a failure partway leaves only the
                    // entries not yet done.
                    cleanupPending.toList().forEach { attemptIdentity ->
                        attempts.complete(attemptIdentity)
                        cleanupPending.remove(attemptIdentity)
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                throw ProvisionAttemptPersistenceFailed(cause)
            }
            active = identity
            activeOwner = owner
            // Once this flow holds a grant, a repeated redeem returns the cached grant without
            // contacting the server.
            grant?.let { return it }
            val uuid = try {
                // Reusing the stored UUID for this identity means retries and later redeems
                // present the same attempt to the server.
                withContext(Dispatchers.IO) { attempts.getOrCreate(identity) }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                throw ProvisionAttemptPersistenceFailed(cause)
            }
            // A temporary failure is retried once after a pause.
            repeat(2) { attempt ->
                beforeRedeem()
                try {
                    val code = ProvisionAttemptIdentity.code(setupCode)
                    return client.provision(baseUrl, code, uuid, acceptedModes).also { grant = it }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: ProvisionTemporaryFailure) {
                    onWaiting()
                    // With two attempts, a failure on attempt 0 calls onWaiting and pauses, and a
                    // second failure calls onWaiting again and throws ProvisionStillPending.
                    if (attempt == 1) throw ProvisionStillPending(cause)
                    pause()
                } catch (cause: IOException) {
                    onWaiting()
                    if (attempt == 1) throw ProvisionStillPending(cause)
                    pause()
                }
            }
            error("Bounded provisioning loop did not return")
        } finally { operation.unlock() }
    }

    // Reads the store without taking the mutex.
    internal suspend fun hasPending(baseUrl: String, setupCode: String) = try {
        withContext(Dispatchers.IO) {
            attempts.existing(ProvisionAttemptIdentity.of(baseUrl, setupCode)) != null
        }
    } catch (cause: CancellationException) { throw cause }
      catch (cause: Exception) { throw ProvisionAttemptPersistenceFailed(cause) }

    internal fun release(owner: UUID, baseUrl: String? = null, setupCode: String? = null): Boolean {
        if (!operation.tryLock()) return false
        return try {
            // Only the owning flow can clear a held identity; if nothing is held, any owner gets
            // true.
            if (active != null && activeOwner != owner) return false
            if (baseUrl != null && setupCode != null &&
                active != null && active != ProvisionAttemptIdentity.of(baseUrl, setupCode)
            ) return false
            active = null; activeOwner = null; grant = null; true
        } finally { operation.unlock() }
    }

    internal suspend fun <T> completePairing(
        owner: UUID,
        onCleanupPending: (Boolean) -> Unit,
        pair: suspend () -> T,
    ): T {
        if (!operation.tryLock()) throw ProvisionRedeemBusy()
        return try {
            // Pairing requires that this same flow obtained a grant through redeem.
            if (grant == null || activeOwner != owner) error("No successful grant owned by this flow")
            // If pair throws, the grant and ownership are left in place so the flow can try
            // pairing again.
            pair().also {
                active?.let { identity -> try {
                    withContext(Dispatchers.IO) { attempts.complete(identity) }
                    onCleanupPending(false)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    // onCleanupPending(true) reports that the attempt is still stored and will be
                    // completed later.
                    cleanupPending.add(identity); onCleanupPending(true)
                } } // Failed cleanup is retried before the next redeem.
                active = null; activeOwner = null; grant = null
            }
        } finally { operation.unlock() }
    }
}
