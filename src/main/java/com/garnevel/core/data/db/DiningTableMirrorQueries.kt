/*
 * Reads and writes the DiningTableMirror table through a SqlDriver, and every select here returns
 * only the stored Json column. Writes go through upsert and deleteAll, which notify listeners
 * registered under the "DiningTableMirror" key, so live Query objects from the select methods are
 * told to re-run after each change. The two parameterised selects are inner classes that add and
 * remove those listeners on the driver and bind their argument only when executed.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class DiningTableMirrorQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * The !! on column 0 turns a null Json value into an exception instead of a null result.
     */
    public fun selectById(id: String): Query<String> = SelectByIdQuery(id) { cursor ->
        cursor.getString(0)!!
    }

    /**
     * Only rows with IsDiscontinued = 0 come back, ordered by Location and then No.
     */
    public fun selectActiveForStore(storeId: String?): Query<String> =
            SelectActiveForStoreQuery(storeId) { cursor ->
        cursor.getString(0)!!
    }

    public fun selectAll(): Query<String> = Query(1820628893, arrayOf("DiningTableMirror"), driver,
            "DiningTableMirror.sq", "selectAll", "SELECT Json FROM DiningTableMirror ORDER BY Location, No") { cursor ->
        cursor.getString(0)!!
    }

    public fun countAll(): Query<Long> = Query(850408058, arrayOf("DiningTableMirror"), driver, "DiningTableMirror.sq",
            "countAll", "SELECT COUNT(*) FROM DiningTableMirror") { cursor ->
        cursor.getLong(0)!!
    }

    /**
     * INSERT OR REPLACE deletes any row that conflicts on a unique or primary key and writes a new
     * one, so callers must pass every column again, not just the changed ones.
     */
    public fun upsert(
        id: String,
        json: String,
        storeId: String?,
        no: String?,
        location: String?,
        seating: Long?,
        isDiscontinued: Long,
    ): QueryResult<Long> = driver.execute(1330471831, """
        |INSERT OR REPLACE INTO DiningTableMirror(DiningTableId, Json, StoreId, No, Location, Seating, IsDiscontinued)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
            // Bind indexes are zero-based and follow the seven placeholders in order.
            bindString(0, id)
            bindString(1, json)
            bindString(2, storeId)
            bindString(3, no)
            bindString(4, location)
            // A null seating binds SQL NULL rather than zero.
            bindLong(5, seating)
            bindLong(6, isDiscontinued)
          }.also { notifyQueries(1330471831) { emit -> emit("DiningTableMirror") } }

    /**
     * Clears every row and then notifies all live queries on the table.
     */
    public fun deleteAll(): QueryResult<Long> = driver.execute(-1117072242,
            """DELETE FROM DiningTableMirror""", 0).also {
          notifyQueries(-1117072242) { emit -> emit("DiningTableMirror") } }

    private inner class SelectByIdQuery<out T : Any>(
        public val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("DiningTableMirror", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("DiningTableMirror", listener = listener)
        }

        /**
         * Binding happens at each execution, so re-runs triggered by listeners reuse this
         * instance's id.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(604962134, """SELECT Json FROM DiningTableMirror WHERE DiningTableId = ?""", mapper, 1) {
              bindString(0, id)
            }

        override fun toString(): String = "DiningTableMirror.sq:selectById"
    }

    private inner class SelectActiveForStoreQuery<out T : Any>(
        public val storeId: String?,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("DiningTableMirror", listener = listener)
        }

        override fun removeListener(listener: Listener) {
            driver.removeListener("DiningTableMirror", listener = listener)
        }

        /**
         * No statement identifier is passed because the SQL text changes with the argument. For
         * example, a null storeId produces "StoreId IS ?", which matches tables with no store,
         * whereas "= NULL" would match no row at all.
         */
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
                driver.executeQuery(null, """
        |SELECT Json FROM DiningTableMirror
        |WHERE StoreId ${ if (storeId == null) "IS" else "=" } ? AND IsDiscontinued = 0
        |ORDER BY Location, No
        """.trimMargin(), mapper, 1) {
              bindString(0, storeId)
            }

        override fun toString(): String = "DiningTableMirror.sq:selectActiveForStore"
    }
}
