/*
 * LedService that ignores every colour request, for devices without an LED.
 */
package com.garnevel.core.hardware

object NoOpLedService : LedService {
    override suspend fun setColor(color: LedColor) {}
}
