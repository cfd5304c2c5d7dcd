/*
 * Runs the SQL for the KitchenMirror table through a SqlDriver. The read queries return only the
 * Json column, ordered by KitchenType, and stay live by listening on the table name. Each write
 * runs its statement and then notifies that same table name, so listening queries re-run.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class KitchenMirrorQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Returns every row, discontinued ones included.
     */
    public fun selectAll(): Query<String> = Query(-1689741010, arrayOf("KitchenMirror"), driver, "KitchenMirror.sq", "selectAll", "SELECT Json FROM KitchenMirror ORDER BY KitchenType") { cursor ->
      cursor.getString(0)!!
    }

    public fun countAll(): Query<Long> = Query(-1618134327, arrayOf("KitchenMirror"), driver, "KitchenMirror.sq", "countAll", "SELECT COUNT(*) FROM KitchenMirror") { cursor ->
      cursor.getLong(0)!!
    }

    /**
     * Returns only the given store's rows whose IsDiscontinued is 0.
     */
    public fun selectActiveForStore(storeId: String?): Query<String> = SelectActiveForStoreQuery(storeId) { cursor ->
      cursor.getString(0)!!
    }

    public fun upsert(
      id: String,
      json: String,
      storeId: String?,
      kitchenType: String?,
      printerDeviceId: String?,
      isDiscontinued: Long,
    ): QueryResult<Long> {
      // INSERT OR REPLACE replaces any row that clashes on a unique key instead of failing. The
      // six binds follow the column-list order, starting at index 0.
      val result = driver.execute(-316787802, """
          |INSERT OR REPLACE INTO KitchenMirror(KitchenId, Json, StoreId, KitchenType, PrinterDeviceId, IsDiscontinued)
          |VALUES (?, ?, ?, ?, ?, ?)
          """.trimMargin(), 6) {
            bindString(0, id)
            bindString(1, json)
            bindString(2, storeId)
            bindString(3, kitchenType)
            bindString(4, printerDeviceId)
            bindLong(5, isDiscontinued)
          }
      notifyQueries(-316787802) { emit ->
        emit("KitchenMirror")
      }
      return result
    }

    public fun deleteAll(): QueryResult<Long> {
      // Clears every row, then notifies the same table key as upsert.
      val result = driver.execute(-332474849, """DELETE FROM KitchenMirror""", 0)
      notifyQueries(-332474849) { emit ->
        emit("KitchenMirror")
      }
      return result
    }

    /**
     * This needs its own Query class because the SQL text changes with storeId, so executeQuery
     * gets a null identifier rather than a fixed one.
     */
    private inner class SelectActiveForStoreQuery<out T : Any>(
      public val storeId: String?,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("KitchenMirror", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("KitchenMirror", listener = listener)
      }

      // A null store id needs "IS" so that it matches rows whose StoreId is NULL.
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
      |SELECT Json FROM KitchenMirror
      |WHERE StoreId ${ if (storeId  == null) "IS" else "=" } ? AND IsDiscontinued = 0
      |ORDER BY KitchenType
      """.trimMargin(), mapper, 1) {
        // For example, storeId "s1" produces "StoreId = ?" with s1 bound.
        bindString(0, storeId)
      }

      override fun toString(): String = "KitchenMirror.sq:selectActiveForStore"
    }
}
