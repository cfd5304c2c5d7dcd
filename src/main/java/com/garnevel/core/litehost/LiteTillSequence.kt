package com.garnevel.core.litehost

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.garnevel.feature.checkout.TillNumberGenerator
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

/**
 * The next till-number floor: one past [previous], but never below the server mirror's
 * high-water [serverFloor] (or 1 when there is none).
 */
internal fun nextFloor(previous: Int, serverFloor: Int?): Int =
    maxOf(previous + 1, serverFloor ?: 1, 1)

/**
 * The highest till number under [scopeId]'s prefix for [today] that is present in **this** host's
 * local `TillMirror` tables, or 0 when none is found or a database can't be read.
 */
internal fun existingLocalMaximum(context: Context, scopeId: UUID, today: LocalDate): Int {
    val scopePrefix = TillNumberGenerator.scopePrefix(scopeId, today)
    // A combined host checks the database of every mode, otherwise only retail's.
    val modeIds = if (LiteHost.combined) {
        listOf("retail", "coffee", "fnb", "campur", "qsr", "service")
    } else {
        listOf("retail")
    }
    return modeIds.maxOfOrNull { modeId ->
        val file = context.getDatabasePath(LiteHost.scoped(modeId, "garnevel-retail.db"))
        if (!file.exists()) {
            0
        } else {
            runCatching {
                SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
                    .use { db ->
                        db.rawQuery("SELECT MAX(No) FROM TillMirror WHERE No LIKE ?", arrayOf("$scopePrefix-%"))
                            .use { cursor ->
                                cursor.takeIf { it.moveToFirst() }
                                    ?.getString(0)
                                    ?.substringAfterLast('-')
                                    ?.toIntOrNull()
                                    ?: 0
                            }
                    }
            }.getOrDefault(0)
        }
    } ?: 0
}
