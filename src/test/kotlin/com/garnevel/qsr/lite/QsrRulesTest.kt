/*
 * Unit tests of three counter rules that need no activity: when a fast run of keys ended by Enter
 * counts as a barcode scan, when a cash out asks for a supervisor, and how the PIN attempt limiter
 * locks and unlocks on a clock the test sets.
 */
package com.garnevel.qsr.lite

import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.hardware.scan.ScanKeyCapture
import com.garnevel.core.hardware.scan.ScanKeyOutcome
import com.garnevel.core.posui.manager.cashOutAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the qsr counter's scan, cash-out approval and supervisor PIN rest on. */
class QsrRulesTest {
    @Test
    fun aFastRunOfKeysEndedByEnterIsAScanAndASlowOneIsNot() {
        var typing = false
        val keys = ScanKeyCapture(isEditorAcceptingText = { typing })
        "9556001000019".forEachIndexed { i, c -> keys.onChar(c, 1_000L + i * 10) }
        assertEquals(ScanKeyOutcome.Deliver("9556001000019"), keys.onEnterDown(1_200))
        assertEquals(ScanKeyOutcome.Consume, keys.onEnterUp())
        // A pause before Enter: the keys were typed by hand, so nothing is delivered.
        "955".forEachIndexed { i, c -> keys.onChar(c, 2_000L + i * 10) }
        // Last key at 2,020, Enter at 3,000: too slow, so it is consumed and nothing is delivered.
        assertEquals(ScanKeyOutcome.Consume, keys.onEnterDown(3_000))
        // Enter in a text field is the field's own.
        typing = true
        "9556".forEach { keys.onChar(it, 4_000) }
        assertEquals(ScanKeyOutcome.PassThrough, keys.onEnterDown(4_010))
    }

    @Test
    fun aCashOutAsksForASupervisorOnlyWhenTheSettingSaysSo() {
        val asked = cashOutAuth(true)
        assertTrue(asked.requireCashier && asked.requireSupervisor)
        // A null setting asks for no supervisor.
        assertFalse(cashOutAuth(null).requireSupervisor)
    }

    @Test
    fun wrongSupervisorPinsLockTheDialogUntilTheWaitIsOver() {
        var now = 0L
        // Three failures lock it for 30,000 ms on the clock in now.
        val limiter = PinAttemptLimiter(maxAttempts = 3, lockoutMillis = 30_000, now = { now })
        assertFalse(limiter.recordFailure())
        assertFalse(limiter.recordFailure())
        // Only the third failure returns true.
        assertTrue(limiter.recordFailure())
        assertTrue(limiter.lockedOut)
        assertEquals(0, limiter.triesLeft)
        // Past the 30,000 ms lock it opens again with all three tries back.
        now = 30_001
        assertFalse(limiter.lockedOut)
        assertEquals(3, limiter.triesLeft)
    }
}
