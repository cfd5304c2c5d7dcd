/*
 * Sets the status LED by broadcasting the colour name in the intent's "color" extra, and returns
 * early on non-Sunmi devices; exceptions from building or sending the broadcast are swallowed.
 */
package com.garnevel.core.hardware

import android.content.Context
import android.content.Intent

class SunmiLedService(private val context: Context) : LedService {
    override suspend fun setColor(color: LedColor) {
        if (!SunmiPrinterConnection.isSunmiDevice()) return
        try {
            val intent = Intent("com.sunmi.statusled.SET_LED")
            val colorStr = when (color) {
                LedColor.Green -> "green"
                LedColor.Red -> "red"
                LedColor.Orange -> "orange"
                LedColor.Off -> "off"
            }
            intent.putExtra("color", colorStr)
            context.sendBroadcast(intent)
        } catch (_: Exception) {
        }
    }
}
