package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import com.garnevel.core.model.DeviceConfigurationGate
import com.garnevel.core.model.DeviceConfigurationRefused
import com.garnevel.core.model.DeviceResetBlockers

/**
 * Wipe locally cached data from the SQLite store.
 *
 * This helper is **auto-derived**: it enumerates whatever tables exist
 * at runtime (including any that land in a later migration), so no
 * caller ever names a store and no fixed store list can go stale.
 */
object LocalDataWiper {

    /** Every user table, discovered live so new stores count
     * automatically — no caller names a store. */
    private fun userTables(driver: SqlDriver): List<String> =
        driver.executeQuery(
            null,
            "SELECT name FROM sqlite_master\n" +
                "WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'",
            { cursor ->
                val tables = mutableListOf<String>()
                // Rows whose name reads as null are skipped.
                while (cursor.next().value) cursor.getString(0)?.let(tables::add)
                QueryResult.Value(tables)
            },
            0,
        ).value

    /** Counts the local rows and state that block a reset; missing tables count as zero. */
    fun resetBlockers(
        driver: SqlDriver,
        saleInProgress: Boolean = false,
        checkOpenTill: Boolean = false,
    ): DeviceResetBlockers {
        // The table list is read once and reused by every count below.
        val tables = userTables(driver)
        fun count(table: String, clause: String = ""): Long {
            // A table absent from this schema counts as zero, so older databases still yield a
            // result.
            if (table !in tables) return 0L
            return driver.executeQuery(
                null,
                "SELECT COUNT(*) FROM $table $clause",
                { cursor -> cursor.next(); QueryResult.Value(cursor.getLong(0) ?: 0L) },
                0,
            ).value
        }
        // Only cash drawer events whose local revision is ahead of the uploaded one count as
        // pending.
        val cashDrawerEvents = count("CashDrawerEventMirror", "WHERE Revision > UploadedRevision")
        val shoppingVouchers = listOf(
            "ShoppingVoucherPending",
            "ShoppingVoucherCompletion",
            "ShoppingVoucherDrainClaim",
            "BrokeredMessage",
        ).sumOf { count(it) }
        // A service ticket counts only when its trimmed lines JSON is not an empty array.
        val localTickets = count("ParkedTicketMirror") +
            count("TicketMirror", "WHERE Status = 'Saved'") +
            count("OpenServiceTicketMirror", "WHERE TRIM(LinesJson) <> '[]'")
        // TillMirror is queried only when checkOpenTill is set; otherwise openTill is false.
        val openTill = checkOpenTill && count("TillMirror", "WHERE Status = 'Open'") > 0
        return DeviceResetBlockers(
            pendingRecords = cashDrawerEvents + shoppingVouchers,
            saleInProgress = saleInProgress,
            savedTickets = localTickets,
            openTill = openTill,
        )
    }

    /** Throws when records are still waiting to be drained. */
    fun requireNothingUndrained(driver: SqlDriver) {
        // Only pending records refuse here; tickets, a sale or an open till do not.
        if (resetBlockers(driver).pendingRecords > 0) throw DeviceConfigurationRefused()
    }

    /** Whether this device holds an open till. */
    fun hasOpenTill(driver: SqlDriver): Boolean {
        // With no TillMirror table the device cannot hold a till.
        if ("TillMirror" !in userTables(driver)) return false
        return driver.executeQuery(
            null,
            "SELECT COUNT(*) FROM TillMirror WHERE Status = 'Open'",
            { cursor -> cursor.next(); QueryResult.Value(cursor.getLong(0) ?: 0L) },
            0,
        ).value != 0L
    }

    /**
     * Drop every row from every user table, then reclaim the freed
     * pages. **Destructive and irreversible** — the caller must have
     * confirmed with the operator first (this doesn't confirm).
     *
     * The table set is read **live** from `sqlite_master` (so a table
     * added by a new migration is wiped too, with no manual list to
     * keep in sync) and Android's `android_metadata` is left intact.
     * `VACUUM` then returns the file's free pages to the filesystem.
     * VACUUM is best-effort: the rows are already gone, so a failed
     * VACUUM only defers space reclamation.
     */
    fun wipe(
        driver: SqlDriver,
        saleInProgress: () -> Boolean = { false },
    ): List<String> = DeviceConfigurationGate.locked {
            // Blockers are checked again under the configuration lock,
            // before any row is deleted.
            val wiped = userTables(driver)
            // saleInProgress is evaluated under the lock, so a sale started before the lock was
            // taken is seen here.
            if (!resetBlockers(driver, saleInProgress()).isClear) throw DeviceConfigurationRefused()
            for (table in wiped) {
                // The name is quoted so any table name read from sqlite_master forms a valid
                // statement.
                driver.execute(null, "DELETE FROM \"$table\"", 0)
            }
            runCatching { driver.execute(null, "VACUUM", 0) }
            wiped
        }
}
