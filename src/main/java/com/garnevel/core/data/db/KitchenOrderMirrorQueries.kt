/*
 * Reads and writes the KitchenOrderMirror table, which keeps each kitchen order's JSON with a
 * Drained flag. Orders enter through upsert as undrained. selectUndrained reads them oldest first,
 * and markDrained flags them once handled. Every write notifies listeners on the table, so the
 * select and count queries re-run.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class KitchenOrderMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * An unknown id yields no row, and the !! throws if the stored Json is null.
   */
  public fun selectById(id: String): Query<String> = SelectByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  public fun selectUndrained(limit: Long): Query<String> = SelectUndrainedQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  public fun countUndrained(): Query<Long> = Query(2063620128, arrayOf("KitchenOrderMirror"), driver, "KitchenOrderMirror.sq",
      "countUndrained", "SELECT COUNT(*) FROM KitchenOrderMirror WHERE Drained = 0") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(
    id: String,
    json: String,
    createdAt: String,
  ): QueryResult<Long> {
    // INSERT OR REPLACE rewrites the whole row for an existing id, so upserting an order that was
    // already drained sets Drained back to 0 and queues it again.
    val result = driver.execute(130422464, """
        |INSERT OR REPLACE INTO KitchenOrderMirror(KitchenOrderId, Json, CreatedAt, Drained)
        |VALUES (?, ?, ?, 0)
        """.trimMargin(), 3) {
      bindString(0, id)
      bindString(1, json)
      bindString(2, createdAt)
    }
    // Without this notification, live queries such as countUndrained would not see the new row.
    notifyQueries(130422464) { emit ->
      emit("KitchenOrderMirror")
    }
    return result
  }

  public fun markDrained(id: String): QueryResult<Long> {
    // Touches at most the row with this id, and an unknown id changes no row.
    val result = driver.execute(445218329, """UPDATE KitchenOrderMirror SET Drained = 1 WHERE KitchenOrderId = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(445218329) { emit ->
      emit("KitchenOrderMirror")
    }
    return result
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener is on the whole table, so a write to any id re-runs this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("KitchenOrderMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("KitchenOrderMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1120406529, """SELECT Json FROM KitchenOrderMirror WHERE KitchenOrderId = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "KitchenOrderMirror.sq:selectById"
  }

  private inner class SelectUndrainedQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("KitchenOrderMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("KitchenOrderMirror", listener = listener)
    }

    /**
     * CreatedAt is bound as a string, so the oldest rows come first only while the timestamps sort
     * as text, and limit caps the batch size.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2046335023, """SELECT Json FROM KitchenOrderMirror WHERE Drained = 0 ORDER BY CreatedAt LIMIT ?""", mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "KitchenOrderMirror.sq:selectUndrained"
  }
}
