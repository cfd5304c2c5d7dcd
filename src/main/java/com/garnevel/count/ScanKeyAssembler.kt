package com.garnevel.count

/**
 * Assembles the scanner-wedge keystream into one barcode string.
 *
 *   - gap > [gapResetMs] between keys  → drop what was buffered and start over
 *   - Enter                            → emit whatever is buffered
 *   - [idleFlushMs] of silence         → release the buffer if it holds at least
 *     [minIdleFlushLength] chars
 *   - below [minIdleFlushLength]       → drop it
 */
class ScanKeyAssembler(
    private val gapResetMs: Long = 600,
    val idleFlushMs: Long = 500,
    private val minIdleFlushLength: Int = 4,
) {
    private var lastKeyMs = 0L
    private val buffer = StringBuilder()

    /** Appends a character from a scanner key, resetting the buffer after a long gap. */
    fun onChar(ch: Char, nowMs: Long) {
        // The gap is measured from the previous key only, so a long burst survives as long as each
        // key follows within gapResetMs. For example, keys at 0, 400 and 800 ms keep all three.
        if (nowMs - lastKeyMs > gapResetMs) buffer.setLength(0)
        lastKeyMs = nowMs
        buffer.append(ch)
    }

    /** The Enter terminator: emit the buffered scan, or null if nothing was buffered. */
    fun onEnter(): String? {
        val code = buffer.toString()
        buffer.setLength(0)
        return code.ifEmpty { null }
    }

    /**
     * Called on a poll tick. Returns the buffered scan once the stream has gone
     * quiet, or null if still mid-burst, empty, or the burst was too short to be
     * a scan.
     */
    fun flushIdle(nowMs: Long): String? {
        // Waiting less than idleFlushMs keeps the burst open. Exactly idleFlushMs after the last
        // key flushes it.
        if (buffer.isEmpty() || nowMs - lastKeyMs < idleFlushMs) return null
        val code = buffer.toString()
        buffer.setLength(0)
        // The buffer was already cleared, so a too-short burst is dropped and never carries into
        // the next scan.
        return code.takeIf { it.length >= minIdleFlushLength }
    }
}
