package com.garnevel.core.hardware

/**
 * Built-in status LED. Platform-specific — on devices without one this is a no-op.
 */
interface LedService {
    /**
     * Callers may use it on any device; the LED may not exist.
     */
    suspend fun setColor(color: LedColor)
}
