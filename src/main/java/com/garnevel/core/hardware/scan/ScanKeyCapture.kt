package com.garnevel.core.hardware.scan

/**
 * Decides what to do with one barcode-scanner keystroke.
 *
 * Retail scanners are hardware-wedge: they fire printable chars fast, then Enter
 * (KEYCODE_ENTER). We must NOT swallow Enter when the user is typing into a text
 * editor. So the decision hinges on [isEditorAcceptingText].
 */
class ScanKeyCapture(
    private val isEditorAcceptingText: () -> Boolean,
    private val gapResetMs: Long = 600L,
    private val minCodeLength: Int = 3,
) {
    /**
     * Holds printables since the last Enter; only onEnterDown hands them out.
     */
    private val buffer = StringBuilder()
    private var lastKeyMs = 0L
    private var enterDownClaimed = false

    /** A printable char; a gap longer than [gapResetMs] starts a new code. */
    fun onChar(ch: Char, nowMs: Long): ScanKeyOutcome {
        if (buffer.isNotEmpty() && nowMs - lastKeyMs > gapResetMs) buffer.setLength(0)
        lastKeyMs = nowMs
        buffer.append(ch)
        // Printables always pass through to the focused view.
        return ScanKeyOutcome.PassThrough
    }

    fun onEnterDown(nowMs: Long): ScanKeyOutcome {
        // Measured before reset(), which zeroes lastKeyMs. E.g. last char at 1000 ms, Enter at
        // 1700 ms: 700 > 600, so nothing is delivered.
        val shouldReset = nowMs - lastKeyMs > gapResetMs
        val captured = buffer.toString()
        reset()
        if (isEditorAcceptingText()) {
            enterDownClaimed = false
            return ScanKeyOutcome.PassThrough
        }
        // Once claimed, Enter is consumed even when the code is stale or shorter than
        // minCodeLength.
        enterDownClaimed = true
        return if (!shouldReset && captured.length >= minCodeLength) {
            ScanKeyOutcome.Deliver(captured)
        } else {
            ScanKeyOutcome.Consume
        }
    }

    fun onEnterUp(): ScanKeyOutcome {
        // The up mirrors its down; clearing the flag lets a later unpaired up pass through.
        val claimed = enterDownClaimed
        enterDownClaimed = false
        return if (claimed) ScanKeyOutcome.Consume else ScanKeyOutcome.PassThrough
    }

    /** Clears the buffered code and the last-key time. */
    fun reset() {
        buffer.setLength(0)
        lastKeyMs = 0L
    }

    fun peekBuffer(): String? = buffer.toString().ifEmpty { null }
}
