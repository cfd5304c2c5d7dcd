package com.garnevel.core.fnbui.liteorders

/**
 * Wall clock, read from the system clock.
 */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Implements () -> Long, so it can be passed wherever a clock function is expected.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
