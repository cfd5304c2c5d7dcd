package com.garnevel.core.posui.till

/**
 * Blind Cash Counting gate: when [enabled], expected cash stays hidden until the clerk
 * takes a first count ([revealed]). Pure view-state.
 *
 * With `enabled=false`, [hidden] is false from the start and no reveal is needed.
 */
data class BlindCount(val enabled: Boolean = true, val revealed: Boolean = false) {
    /** True while the expected value must stay concealed. */
    val hidden: Boolean get() = enabled && !revealed
    /** True once the count has been revealed while blind counting is enabled. */
    val locked: Boolean get() = enabled && revealed

    /** Take/commit the first count and reveal expected. No-op when blind counting is off. */
    fun reveal(counted: Boolean): BlindCount =
        if (enabled && counted) copy(revealed = true) else this

    /** Re-hide for a fresh count. */
    fun reset(): BlindCount = copy(revealed = false)

    /** [value], or null while hidden — never pass the expected figure to UI unless revealed. */
    fun <T> visible(value: T): T? = if (hidden) null else value

    /**
     * Changing these values breaks any lookup that still uses the old literal.
     */
    companion object {
        const val NOTE_TAG = "tillBlindCountNote"
        const val CHECK_COUNT_TAG = "btnCloseCheckCount"
        const val RECOUNT_TAG = "btnCloseRecount"
    }
}
