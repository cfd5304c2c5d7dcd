package com.garnevel.core.stockops.session

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Inactivity before the session counts as idle: 15 minutes. */
const val IDLE_LOCK_MILLIS = 15L * 60L * 1_000L

/** Length of the countdown prompt before the idle lock, in seconds. */
const val IDLE_PROMPT_SECONDS = 30

/**
 * In-memory session for a proven employee or an unattributed engagement, with an idle clock.
 */
class StockOpsSession(
    private val idleMillis: Long = IDLE_LOCK_MILLIS,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** True once [signIn] or [signInUnattributed] has been called. */
    var hasEverSignedIn: Boolean = false
        // Set only by the sign-in methods; lock and signOut leave it true.
        private set

    private val _employee = MutableStateFlow<ProvenEmployee?>(null)
    val employee: StateFlow<ProvenEmployee?> = _employee.asStateFlow()

    /** True while the app is engaged without a proven employee, after [signInUnattributed]. */
    private val _unattributed = MutableStateFlow(false)
    val unattributed: StateFlow<Boolean> = _unattributed.asStateFlow()

    /** Engaged in any form: a proven sign-in or the explicit unattributed fallback. */
    private val active: Boolean get() = _employee.value != null || _unattributed.value

    fun signIn(proven: ProvenEmployee) {
        val t = now()
        lastTouch = t
        hasEverSignedIn = true
        // The stored employee and the idle clock share one timestamp.
        _employee.value = proven.copy(provenAt = t)
        // A proven sign-in ends any unattributed engagement.
        _unattributed.value = false
    }

    /** Records an unattributed engagement and starts the idle clock. */
    fun signInUnattributed() {
        lastTouch = now()
        hasEverSignedIn = true
        _unattributed.value = true
    }

    /** Activity resets the idle clock (only while the session is active). */
    fun touch() {
        // Touches while inactive are dropped, so the idle clock only starts at a sign-in.
        if (active) lastTouch = now()
    }

    /** Locks the session, ending both a proven and an unattributed engagement. */
    fun lock() {
        _employee.value = null
        _unattributed.value = false
    }

    /** Locks at once, as the idle countdown would at its end. */
    fun lockNow() = lock()

    /** Explicit sign-out; ends the session. */
    fun signOut() {
        _employee.value = null
        _unattributed.value = false
    }

    /** True once [idleMillis] of inactivity has elapsed. Never true when not active. */
    val isIdle: Boolean get() = active && (now() - lastTouch) >= idleMillis

    /** Inactivity after which the session locks. */
    val inactivityTimeout: Duration get() = idleMillis.milliseconds

    /** True once [warnAt] of inactivity has elapsed. Never true when not active. */
    fun isIdle(warnAt: Duration = inactivityTimeout): Boolean =
        active && (now() - lastTouch) >= warnAt.inWholeMilliseconds

    /** Suspends until the session reports idle, checking once a second. */
    suspend fun awaitIdle() {
        while (!isIdle) delay(1_000)
    }

    /** Milliseconds of inactivity so far. 0 when not active. */
    fun millisIdle(): Long = if (!active) 0L else now() - lastTouch

    // Stays 0 until the first sign-in; it is only read while the session is active.
    private var lastTouch: Long = 0L

    companion object {
        /** Length of the warning shown before the idle lock. */
        val IDLE_WARNING_BEFORE_LOCK: Duration = IDLE_PROMPT_SECONDS.seconds
    }
}
