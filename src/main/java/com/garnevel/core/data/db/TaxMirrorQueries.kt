/*
 * Reads and writes the TaxMirror table, which keeps each tax as a JSON string with a code and two
 * numeric flags. Both writes notify listeners on the TaxMirror table, so the two queries, which
 * listen on that same table and return only Json, re-run after any change.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class TaxMirrorQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * INSERT OR REPLACE first deletes any row that clashes on a unique key, so repeated upserts
     * leave one row; the result holds the affected-row count.
     */
    fun upsert(id: String, json: String, code: String?, applyOnReceipt: Long, isDiscontinued: Long): QueryResult<Long> {
        val result = driver.execute(
            1866326189,
            """
            |INSERT OR REPLACE INTO TaxMirror(TaxId, Json, Code, ApplyOnReceipt, IsDiscontinued)
            |VALUES (?, ?, ?, ?, ?)
            """.trimMargin(),
            parameters = 5
        ) {
            bindString(0, id)
            bindString(1, json)
            bindString(2, code)
            bindLong(3, applyOnReceipt)
            bindLong(4, isDiscontinued)
        }
        notifyQueries(1866326189) { emit -> emit("TaxMirror") }
        return result
    }

    fun deleteAll(): QueryResult<Long> {
        val result = driver.execute(-1873332296, """DELETE FROM TaxMirror""", 0)
        notifyQueries(-1873332296) { emit -> emit("TaxMirror") }
        return result
    }

    /**
     * Rows with a NULL Code sort first in ascending order, and a null Json makes the mapper throw.
     */
    fun selectAll(): Query<String> = Query(1064368839, arrayOf("TaxMirror"), driver, "TaxMirror.sq", "selectAll",
            "SELECT Json FROM TaxMirror ORDER BY Code ASC") { cursor ->
        cursor.getString(0)!!
    }

    fun selectById(id: String): Query<String> = SelectByIdQuery(id) { cursor ->
        cursor.getString(0)!!
    }

    /**
     * Binds id on each run, and listening on the TaxMirror table lets writes here refresh it.
     */
    private inner class SelectByIdQuery<out T : Any>(
        val id: String,
        mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
        override fun addListener(listener: Listener) {
            driver.addListener("TaxMirror", listener = listener)
        }
        override fun removeListener(listener: Listener) {
            driver.removeListener("TaxMirror", listener = listener)
        }
        override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
            driver.executeQuery(-1364263060, """SELECT Json FROM TaxMirror WHERE TaxId = ?""", mapper, 1) {
          bindString(0, id)
        }
        override fun toString(): String = "TaxMirror.sq:selectById"
    }
}
