/*
 * Reads and writes the PosDeviceMirror table through a SQLDelight SqlDriver. selectById and
 * countAll return Query objects that run their SQL each time they are executed and register
 * listeners under the table name PosDeviceMirror. upsert writes a whole row and then notifies that
 * same table name, so observers of either query are told to re-query. Column positions in the
 * mappers must match the order of the SELECT list.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PosDeviceMirrorQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Passes cursor column i as the i-th mapper argument. Columns read with !! throw a
     * NullPointerException if the stored value is NULL, and the others pass null through.
     */
    public fun <T : Any> selectById(id: String, mapper: (
        PosDeviceId: String,
        StoreId: String?,
        Name: String?,
        No: String?,
        IdleLockMinutes: Long,
        ChangeOverlaySeconds: Long?,
        EnableQuickAddProduct: Long,
        AllowCheckoutWithoutReceipt: Long,
        AllowPastDayReceiptLookup: Long,
        DelayedCheckoutBuzzerEnabled: Long,
        DelayedCheckoutBuzzerCutoffSeconds: Long,
        DelayedCheckoutBuzzerLeadSeconds: Long,
        DefaultStartFloat: String?,
        RetentionDays: Long?,
    ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
        mapper(
            cursor.getString(0)!!,
            cursor.getString(1),
            cursor.getString(2),
            cursor.getString(3),
            cursor.getLong(4)!!,
            cursor.getLong(5),
            cursor.getLong(6)!!,
            cursor.getLong(7)!!,
            cursor.getLong(8)!!,
            cursor.getLong(9)!!,
            cursor.getLong(10)!!,
            cursor.getLong(11)!!,
            cursor.getString(12),
            cursor.getLong(13)
        )
    }

    /**
     * Works only while PosDeviceMirror's constructor parameters stay in the same order and types
     * as the mapper's arguments.
     */
    public fun selectById(id: String): Query<PosDeviceMirror> = selectById(id, ::PosDeviceMirror)

    /**
     * Listens on PosDeviceMirror, so an observed count refreshes after upsert. COUNT(*) never
     * yields NULL, so the !! cannot throw.
     */
    public fun countAll(): Query<Long> = Query(503523823, arrayOf("PosDeviceMirror"), driver,
            "PosDeviceMirror.sq", "countAll",
            "SELECT COUNT(*) FROM PosDeviceMirror") { cursor ->
        cursor.getLong(0)!!
    }

    public fun upsert(
        id: String,
        storeId: String?,
        name: String?,
        no: String?,
        idleLockMinutes: Long,
        changeOverlaySeconds: Long?,
        enableQuickAddProduct: Long,
        allowCheckoutWithoutReceipt: Long,
        allowPastDayReceiptLookup: Long,
        delayedCheckoutBuzzerEnabled: Long,
        delayedCheckoutBuzzerCutoffSeconds: Long,
        delayedCheckoutBuzzerLeadSeconds: Long,
        defaultStartFloat: String?,
        retentionDays: Long?,
    ): QueryResult<Long> {
        // INSERT OR REPLACE deletes any existing row that breaks a uniqueness constraint and
        // inserts the new one. Every column is therefore overwritten, and nullable arguments set
        // their columns back to NULL.
        val result = driver.execute(1920054348, """
            |INSERT OR REPLACE INTO PosDeviceMirror(PosDeviceId, StoreId, Name, No, IdleLockMinutes, ChangeOverlaySeconds, EnableQuickAddProduct, AllowCheckoutWithoutReceipt, AllowPastDayReceiptLookup, DelayedCheckoutBuzzerEnabled, DelayedCheckoutBuzzerCutoffSeconds, DelayedCheckoutBuzzerLeadSeconds, DefaultStartFloat, RetentionDays)
            |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """.trimMargin(), 14) {
            // Bind indexes are zero-based and follow the column list above, and a null argument
            // binds SQL NULL.
            bindString(0, id)
            bindString(1, storeId)
            bindString(2, name)
            bindString(3, no)
            bindLong(4, idleLockMinutes)
            bindLong(5, changeOverlaySeconds)
            bindLong(6, enableQuickAddProduct)
            bindLong(7, allowCheckoutWithoutReceipt)
            bindLong(8, allowPastDayReceiptLookup)
            bindLong(9, delayedCheckoutBuzzerEnabled)
            bindLong(10, delayedCheckoutBuzzerCutoffSeconds)
            bindLong(11, delayedCheckoutBuzzerLeadSeconds)
            bindString(12, defaultStartFloat)
            bindLong(13, retentionDays)
        }
        // Runs after the write, so listeners added by SelectByIdQuery or countAll re-run their SQL
        // and see the new row.
        notifyQueries(1920054348) { emit ->
            emit("PosDeviceMirror")
        }
        return result
    }

    /**
     * Listeners attach per table, not per id, so an upsert of any device also notifies queries for
     * other ids.
     */
    private inner class SelectByIdQuery<out T : Any>(
        public val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Query.Listener) {
            driver.addListener("PosDeviceMirror", listener = listener)
        }

        override fun removeListener(listener: Query.Listener) {
            driver.removeListener("PosDeviceMirror", listener = listener)
        }

        /**
         * Runs the SELECT anew on each execution, with id bound to its single placeholder. The
         * numeric identifier lets the driver reuse its prepared statement.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-2038305909,
            """
            |SELECT PosDeviceId, StoreId, Name, No, IdleLockMinutes, ChangeOverlaySeconds, EnableQuickAddProduct, AllowCheckoutWithoutReceipt, AllowPastDayReceiptLookup, DelayedCheckoutBuzzerEnabled, DelayedCheckoutBuzzerCutoffSeconds, DelayedCheckoutBuzzerLeadSeconds, DefaultStartFloat, RetentionDays
            |FROM PosDeviceMirror WHERE PosDeviceId = ?
            """.trimMargin(), mapper, 1) {
            bindString(0, id)
        }

        override fun toString(): String = "PosDeviceMirror.sq:selectById"
    }
}
