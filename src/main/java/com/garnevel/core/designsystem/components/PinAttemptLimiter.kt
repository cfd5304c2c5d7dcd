package com.garnevel.core.designsystem.components

const val SUPERVISOR_PIN_MAX_ATTEMPTS = 5
const val SUPERVISOR_PIN_LOCKOUT_MILLIS = 30_000L

/**
 * Counts failed PIN attempts and locks out further tries for [lockoutMillis] once [maxAttempts]
 * failures are reached; the lockout clears itself (and resets the count) when it expires.
 */
class PinAttemptLimiter(
    private val maxAttempts: Int = SUPERVISOR_PIN_MAX_ATTEMPTS,
    private val lockoutMillis: Long = SUPERVISOR_PIN_LOCKOUT_MILLIS,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private var attempts = 0
    private var lockedUntil = 0L

    val lockedOut: Boolean get() = expire().let { lockedUntil != 0L }
    val attemptsUsed: Int get() = expire().let { attempts }
    val triesLeft: Int get() = (maxAttempts - attemptsUsed).coerceAtLeast(0)

    /** Returns true only when this failure starts a new lockout. */
    fun recordFailure(): Boolean {
        // Clearing an expired lockout first means a failure after the wait counts from zero again.
        expire()
        attempts++
        if (attempts >= maxAttempts && lockedUntil == 0L) {
            // Failures made while already locked out still raise the count but never push the
            // unlock time further back.
            lockedUntil = now() + lockoutMillis
            return true
        }
        return false
    }

    fun recordSuccess() {
        attempts = 0
        lockedUntil = 0L
    }

    private fun expire() {
        if (lockedUntil != 0L && now() >= lockedUntil) {
            lockedUntil = 0L
            attempts = 0
        }
    }
}
