/*
 * Checks StockOpsSession's idle rules with a clock the test sets by hand: `now` reads the `clock`
 * field, so assigning it moves time at once. The session is built with a 60 000 ms idle limit. The
 * warning point is derived as inactivityTimeout minus IDLE_WARNING_BEFORE_LOCK, activity restarts
 * the count, a locked session never reports idle, and awaitIdle completes only after the limit.
 */
package com.garnevel.core.stockops.session

import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The idle lock of the stock apps: the warning comes 30 s before the lock, activity restarts the
 * clock, and waiting for idle ends once the clock runs out.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class StockOpsSessionIdleTest {
    private var clock = 0L
    /**
     * All three tests share this session and clock, and JUnit gives each test a fresh instance.
     */
    private val session = StockOpsSession(idleMillis = 60_000L, now = { clock })
    private val someone = ProvenEmployee(UUID(0, 7), "Ana", listOf("Cashier"), provenAt = 0L)

    @Test
    fun warningComesThirtySecondsBeforeTheLock() {
        session.signIn(someone)
        // After a sign-in at 0, the assertions below pass only if warnAt works out to 30 000 ms.
        val warnAt = session.inactivityTimeout - StockOpsSession.IDLE_WARNING_BEFORE_LOCK
        clock = 29_999L
        assertFalse(session.isIdle(warnAt))
        clock = 30_000L
        assertTrue(session.isIdle(warnAt))
        assertFalse(session.isIdle)
        clock = 60_000L
        assertTrue(session.isIdle)
    }

    @Test
    fun activityRestartsTheClockAndALockedSessionIsNeverIdle() {
        session.signInUnattributed()
        clock = 50_000L
        // The touch at 50 000 restarts the count. At 100 000 only 50 000 has passed; at 110 000
        // exactly 60 000 has, and the session is idle, so the limit is inclusive.
        session.touch()
        clock = 100_000L
        assertFalse(session.isIdle)
        clock = 110_000L
        assertTrue(session.isIdle)
        // Once locked, the session reports not idle however far the clock moves.
        session.lockNow()
        clock = 500_000L
        assertFalse(session.isIdle())
        // Touches while locked don't start a clock either.
        session.touch()
        assertFalse(session.isIdle)
    }

    @Test
    fun awaitIdleEndsOnceTheTimeoutHasPassed() = runTest {
        clock = 0L
        session.signIn(someone)
        var idle = false
        // Runs inside runTest, so the coroutine's delays use virtual time.
        launch {
            session.awaitIdle()
            idle = true
        }
        // Virtual time and `clock` move separately. At 59 000 the awaiter has not finished; it
        // completes only after clock passes 60 000 and another 1 000 ms of virtual time has run.
        advanceTimeBy(5_000L)
        clock = 59_000L
        runCurrent()
        assertFalse(idle)
        clock = 61_000L
        advanceTimeBy(1_000L)
        runCurrent()
        assertTrue(idle)
    }
}
