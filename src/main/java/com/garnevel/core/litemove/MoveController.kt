/*
 * Sends any pending sales, then gets a short-lived move code from the service with a six-digit
 * owner PIN, builds a deep link carrying it and opens the target app, falling back to its store
 * page. Public operations run under one mutex, so only one runs at a time, and every step reports
 * progress and problems by copying a single MoveState into a StateFlow. A code is reused until its
 * expiry passes.
 */
package com.garnevel.core.litemove

import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class MoveController(
    private val api: MoveApi,
    private val pendingSales: suspend () -> Int,
    private val sendPending: suspend () -> Unit,
    private val launcher: MoveLauncher,
    private val now: () -> Instant = { Instant.now() },
    private val fromPackage: String? = null,
    private val shopName: String? = null,
    private val deviceName: String? = null
) {
    private val mutableState = MutableStateFlow(MoveState())
    val state: StateFlow<MoveState> = mutableState.asStateFlow()
    // tryLock rather than lock, so a second call made while one runs returns at once instead of
    // waiting.
    private val operation = Mutex()

    suspend fun syncSales() = exclusive {
        update { it.copy(work = MoveWork.CheckingSales, problem = null) }
        try {
            if (readPending() > 0) {
                update { it.copy(work = MoveWork.SendingSales) }
                sendPending()
            }
            // Counted again after sending, so sales still unsent are reported as PendingSales
            // rather than treated as success.
            if (readPending() > 0) update { it.copy(problem = MoveProblem.PendingSales) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A null pending count marks the count as unknown.
            update { it.copy(pending = null, problem = MoveProblem.SalesUnavailable) }
        }
    }

    suspend fun move(ownerPin: String) = exclusive {
        update { it.copy(work = MoveWork.CheckingSales, problem = null) }
        if (!salesAreSent()) return@exclusive
        // A code is reused only if its expiry is strictly after now; one expiring exactly now is
        // dropped.
        var code = state.value.moveCode?.takeIf { candidate -> candidate.expiresAt.isAfter(now()) }
        if (code == null) {
            update { it.copy(moveCode = null, destination = null) }
            // Exactly six characters '0' to '9' are accepted, so "01234" or "12a456" fail before
            // any network call.
            if (ownerPin.length != 6 || ownerPin.any { char -> char !in '0'..'9' }) {
                update { it.copy(problem = MoveProblem.InvalidPin) }
                return@exclusive
            }
            update { it.copy(work = MoveWork.CreatingCode) }
            val created = try {
                api.createCode(ownerPin)
            } catch (e: CancellationException) {
                throw e
            } catch (e: MoveHttpException) {
                update {
                    it.copy(
                        problem = if (e.status == 403 && e.reason.equals("OwnerPin", true)) {
                            MoveProblem.OwnerPin
                        } else {
                            MoveProblem.Service
                        }
                    )
                }
                return@exclusive
            } catch (e: IOException) {
                update { it.copy(problem = MoveProblem.Connection) }
                return@exclusive
            } catch (e: Exception) {
                update { it.copy(problem = MoveProblem.Service) }
                return@exclusive
            }
            // A blank or already expired code from the service cannot be used
            if (created.code.isBlank() || !created.expiresAt.isAfter(now())) {
                update { it.copy(problem = MoveProblem.CodeExpired) }
                return@exclusive
            }
            code = created
            update { it.copy(moveCode = created) }
        }
        // Checked again because sales can become pending while createCode suspends.
        if (!salesAreSent()) return@exclusive
        val activeCode = code
        // A reused or fresh code may have expired by now; expireCode clears it and sets
        // CodeExpired.
        if (!activeCode.expiresAt.isAfter(now())) {
            expireCode()
            return@exclusive
        }
        val link = try {
            deepLink(activeCode.code, fromPackage, shopName, deviceName)
        } catch (e: Exception) {
            update { it.copy(problem = MoveProblem.Service) }
            return@exclusive
        }
        update { it.copy(work = MoveWork.Opening) }
        if (launcher.openApp(link)) {
            update { it.copy(destination = MoveDestination.App) }
        } else {
            // Destination stays Store even when the store cannot be opened.
            update { it.copy(destination = MoveDestination.Store) }
            if (!launcher.openStore(STORE_URL)) {
                update { it.copy(problem = MoveProblem.StoreUnavailable) }
            }
        }
    }

    // Acts only when a code exists and has expired; with no code the comparison is null, not
    // false, so nothing changes. It does not take the mutex.
    fun expireCode() {
        if (state.value.moveCode?.expiresAt?.isAfter(now()) == false) {
            update { it.copy(problem = MoveProblem.CodeExpired, moveCode = null, destination = null) }
        }
    }

    private suspend fun salesAreSent(): Boolean {
        val unsent = try {
            readPending()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            update { it.copy(pending = null, problem = MoveProblem.SalesUnavailable) }
            return false
        }
        if (unsent == 0) return true
        update { it.copy(problem = MoveProblem.PendingSales) }
        return false
    }

    private suspend fun readPending(): Int {
        val count = pendingSales()
        check(count >= 0) { "Pending sales count must be nonnegative" }
        // Total never shrinks: with sent 3, total 5 and count 4 it becomes max(5, 7) = 7.
        update { it.copy(pending = count, total = maxOf(it.total, it.sent + count)) }
        return count
    }

    // Runs the action only when no other operation is in progress; overlapping calls are ignored.
    private suspend fun exclusive(action: suspend () -> Unit) {
        if (!operation.tryLock()) return
        try {
            action()
        } finally {
            // Runs on every exit, including early returns and exceptions, so work is cleared
            // before the lock is released.
            update { it.copy(work = null) }
            operation.unlock()
        }
    }

    private fun update(transform: (MoveState) -> MoveState) {
        mutableState.value = transform(state.value)
    }

    companion object {
        const val STORE_URL = "https://play.google.com/store/apps/details?id=com.stafy.GarneVel.Lite"
        const val TARGET_PACKAGE = "com.stafy.GarneVel.Lite"

        fun deepLink(code: String, fromPackage: String? = null, shopName: String? = null, deviceName: String? = null): String {
            val parameters = listOfNotNull(
                "code=${code.encode()}",
                fromPackage?.let { "from=${it.encode()}" },
                shopName?.let { "shop=${it.encode()}" },
                deviceName?.let { "device=${it.encode()}" }
            )
            return "khaid-lite://move?${parameters.joinToString("&")}"
        }

        /**
         * URLEncoder writes spaces as "+" and a literal plus as %2B, so the replace turns only
         * spaces into %20.
         */
        private fun String.encode() =
            URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")
    }
}
