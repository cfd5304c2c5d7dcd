package com.garnevel.core.litehost

import android.content.Context
import java.time.LocalDate
import java.util.UUID

/** One local opening-number counter per device and date, shared by every Lite till mode on a device. */
internal object LiteTillSequence {
    private const val FILE = "garnevel.lite.till-sequences"

    /**
     * Serialises opens in this process, so two tills cannot read and claim the same counter value.
     */
    @Synchronized
    fun <T> open(
        context: Context,
        deviceId: UUID,
        date: LocalDate,
        requestedSequence: Int?,
        create: (Int) -> T,
        number: (T) -> String,
    ): T {
        val preferences = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val key = "$deviceId|$date"
        val sequence = nextFloor(
            maxOf(preferences.getInt(key, 0), existingLocalMaximum(context, deviceId, date)),
            requestedSequence,
        )
        // Claim the number before the till is created.
        preferences.edit().putInt(key, sequence).commit()
        // commit() writes synchronously, so the number stays claimed even if create throws.
        val close = create(sequence)
        // If the created till carries a higher number, advance the counter to it.
        val detected = number(close).substringAfterLast('-').toIntOrNull() ?: sequence
        if (detected > sequence) preferences.edit().putInt(key, detected).commit()
        return close
    }
}
