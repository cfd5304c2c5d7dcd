/*
 * Reads and writes the StockTakeMirror table, one row per stock take holding its Json and sync
 * bookkeeping. Each select returns the same five columns through a caller-supplied mapper, with
 * overloads that map into the generated row classes, and listens on the StockTakeMirror table.
 * upsert, deleteByIds and markDrained each notify that table after their statement, so listening
 * selects re-run. Pending rows are read oldest first with selectPendingPush, and markDrained flags
 * given ids as synced.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.garnevel.core.data.db.stockTakeMirror.SelectById
import com.garnevel.core.data.db.stockTakeMirror.SelectPendingPush
import com.garnevel.core.data.db.stockTakeMirror.SelectRecent

/**
 * Queries over the stock take mirror: one row per count, the count whole in Json.
 */
public class StockTakeMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Json, SyncStatus and LastSyncDirection are read with a non-null assertion, so NULL in any of
   * them throws when the row is mapped.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectById(id: String): Query<SelectById> = selectById(id, ::SelectById)

  /**
   * Returns up to limit rows across all products, latest ChangedTimestamp first; with limit 20 and
   * 50 rows stored, the 20 most recent come back.
   */
  public fun <T : Any> selectRecent(limit: Long, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = SelectRecentQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectRecent(limit: Long): Query<SelectRecent> = selectRecent(limit, ::SelectRecent)

  /**
   * Pending counts come oldest ChangedTimestamp first, and that column holds the occurred_at value
   * passed to upsert.
   */
  public fun <T : Any> selectPendingPush(mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = Query(819195019, arrayOf("StockTakeMirror"), driver, "StockTakeMirror.sq",
      "selectPendingPush", """
      |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
      |FROM StockTakeMirror WHERE SyncStatus = 'PendingPush' ORDER BY ChangedTimestamp ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectPendingPush(): Query<SelectPendingPush> = selectPendingPush(::SelectPendingPush)

  public fun upsert(
    stock_take_id: String,
    payload: String,
    product_id: String?,
    status: String?,
    occurred_at: String?,
    sync_status: String,
    last_sync_direction: String,
    drained_timestamp: String?,
    last_sync_error: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE overwrites a conflicting row whole, so callers pass every column, not just
    // those that changed. occurred_at is stored as ChangedTimestamp, the column that both the
    // recent and pending selects order by.
    val result = driver.execute(-1282720487, """
        |INSERT OR REPLACE INTO StockTakeMirror(
        |    StockTakeId, Json, ProductId, Status, ChangedTimestamp,
        |    SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, stock_take_id)
          bindString(1, payload)
          bindString(2, product_id)
          bindString(3, status)
          bindString(4, occurred_at)
          bindString(5, sync_status)
          bindString(6, last_sync_direction)
          bindString(7, drained_timestamp)
          bindString(8, last_sync_error)
        }
    notifyQueries(-1282720487) { emit ->
      emit("StockTakeMirror")
    }
    return result
  }

  public fun deleteByIds(ids: Collection<String>): QueryResult<Long> {
    // One placeholder per id; unlike markDrained there is no leading parameter, so ids bind from
    // index 0 and the count is ids.size.
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """
        |DELETE FROM StockTakeMirror WHERE StockTakeId IN $idsIndexes
        """.trimMargin(), ids.size) {
          var parameterIndex = 0
          ids.forEach {
            bindString(parameterIndex++, it)
          }
        }
    // Runs after every call, even when no row matched, so listeners always re-run.
    notifyQueries(-244106676) { emit ->
      emit("StockTakeMirror")
    }
    return result
  }

  public fun markDrained(drainedTimestamp: String?, ids: Collection<String>): QueryResult<Long> {
    // drainedTimestamp binds at 0 and the ids from 1 on, so two ids give three parameters. Matched
    // rows become Synced with direction Push and lose any stored error.
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """
        |UPDATE StockTakeMirror
        |SET SyncStatus = 'Synced', LastSyncDirection = 'Push', DrainedTimestamp = ?, LastSyncError = NULL
        |WHERE StockTakeId IN $idsIndexes
        """.trimMargin(), 1 + ids.size) {
          var parameterIndex = 0
          bindString(parameterIndex++, drainedTimestamp)
          ids.forEach {
            bindString(parameterIndex++, it)
          }
        }
    notifyQueries(1911252832) { emit ->
      emit("StockTakeMirror")
    }
    return result
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Same table key as the notifications sent by the writes in this class.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("StockTakeMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("StockTakeMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(450905560, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM StockTakeMirror WHERE StockTakeId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "StockTakeMirror.sq:selectById"
  }

  private inner class SelectRecentQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("StockTakeMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("StockTakeMirror", listener = listener)
    }

    /**
     * No filter is applied; limit is the only bound parameter, at index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-31078687, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM StockTakeMirror
        |ORDER BY ChangedTimestamp DESC
        |LIMIT ?
        """.trimMargin(), mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "StockTakeMirror.sq:selectRecent"
  }
}
