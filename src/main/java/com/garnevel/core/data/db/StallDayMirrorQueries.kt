/*
 * Reads and writes the StallDayMirror table, where each row holds a stall day's Json together with
 * its sync bookkeeping columns. Every select returns the same five columns, which a
 * caller-supplied mapper turns into a value, and each has an overload that maps into the matching
 * generated row class. The selects are live Query objects that listen on the StallDayMirror table.
 * upsert and markDrained call notifyQueries on that same table after writing, so any listened-to
 * select is told to re-run. Rows waiting to go out are read with selectPendingPush and flagged as
 * sent with markDrained.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.garnevel.core.data.db.stallDayMirror.SelectById
import com.garnevel.core.data.db.stallDayMirror.SelectPendingPush

/**
 * Queries over the stall day mirror: one row per store and trading day, the day whole in Json.
 */
public class StallDayMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 to 2 (Json, SyncStatus, LastSyncDirection) are read with a non-null assertion, so a
   * row with NULL in any of them throws when mapped, while DrainedTimestamp and LastSyncError may
   * be null. Nothing runs here; the SQL executes only when the returned Query is executed.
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

  /**
   * Maps each row into the generated SelectById class through its constructor reference.
   */
  public fun selectById(id: String): Query<SelectById> = selectById(id, ::SelectById)

  /**
   * Date is compared as text, in the form upsert writes it.
   */
  public fun <T : Any> selectByStoreAndDate(storeId: String?, date: String?, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = SelectByStoreAndDateQuery(storeId, date) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * A null storeId or date is bound as SQL NULL, and NULL = NULL is not true in SQL, so such a
   * call matches no row.
   */
  public fun selectByStoreAndDate(storeId: String?, date: String?): Query<SelectByStoreAndDate> = selectByStoreAndDate(storeId, date, ::SelectByStoreAndDate)

  /**
   * Rows come newest first by Date. Because Date is text, the order is by string comparison, so it
   * follows the calendar only when dates are written in a form that sorts that way, such as
   * year-month-day.
   */
  public fun <T : Any> selectRecentByStore(storeId: String?, limit: Long, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = SelectRecentByStoreQuery(storeId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectRecentByStore(storeId: String?, limit: Long): Query<SelectRecentByStore> = selectRecentByStore(storeId, limit, ::SelectRecentByStore)

  /**
   * Built with the generic Query factory that carries the table name, so it re-runs on the same
   * notifications as the other selects. Rows come oldest Date first, so pending days are handed
   * out in date order.
   */
  public fun <T : Any> selectPendingPush(mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = Query(301761996, arrayOf("StallDayMirror"), driver, "StallDayMirror.sq",
      "selectPendingPush", """
      |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
      |FROM StallDayMirror WHERE SyncStatus = 'PendingPush' ORDER BY Date ASC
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
    stall_day_id: String,
    payload: String,
    store_id: String?,
    date: String?,
    status: String?,
    first_opened_at: String?,
    sync_status: String,
    last_sync_direction: String,
    drained_timestamp: String?,
    last_sync_error: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE removes any row whose key conflicts with the new one and writes this one
    // whole. Every column, sync state and error included, takes exactly the values passed here, so
    // a null last_sync_error clears a stored one. first_opened_at is stored in the OpenedAt
    // column.
    val result = driver.execute(-660217224, """
        |INSERT OR REPLACE INTO StallDayMirror(
        |    StallDayId, Json, StoreId, Date, Status, OpenedAt,
        |    SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, stall_day_id)
          bindString(1, payload)
          bindString(2, store_id)
          bindString(3, date)
          bindString(4, status)
          bindString(5, first_opened_at)
          bindString(6, sync_status)
          bindString(7, last_sync_direction)
          bindString(8, drained_timestamp)
          bindString(9, last_sync_error)
        }
    // Notifying after the write makes every listened-to query on StallDayMirror refresh; without
    // it, open selects would keep showing the old rows.
    notifyQueries(-660217224) { emit ->
      emit("StallDayMirror")
    }
    return result
  }

  public fun markDrained(drainedTimestamp: String?, ids: Collection<String>): QueryResult<Long> {
    // createArguments builds one placeholder per id, so the statement text changes with ids.size
    // and is executed without a fixed identifier.
    val idsIndexes = createArguments(count = ids.size)
    // Matched rows become Synced with direction Push and lose any stored error; ids that match no
    // row are left alone.
    val result = driver.execute(null, """
        |UPDATE StallDayMirror
        |SET SyncStatus = 'Synced', LastSyncDirection = 'Push', DrainedTimestamp = ?, LastSyncError = NULL
        |WHERE StallDayId IN $idsIndexes
        """.trimMargin(), 1 + ids.size) {
          // drainedTimestamp takes parameter 0 and the ids follow from 1, so three ids give four
          // parameters, matching 1 + ids.size.
          var parameterIndex = 0
          bindString(parameterIndex++, drainedTimestamp)
          ids.forEach {
            bindString(parameterIndex++, it)
          }
        }
    notifyQueries(-1630780063) { emit ->
      emit("StallDayMirror")
    }
    return result
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the same table name that upsert and markDrained notify.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("StallDayMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("StallDayMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1029383095, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM StallDayMirror WHERE StallDayId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "StallDayMirror.sq:selectById"
  }

  private inner class SelectByStoreAndDateQuery<out T : Any>(
    public val storeId: String?,
    public val date: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("StallDayMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("StallDayMirror", listener = listener)
    }

    /**
     * LIMIT 1 returns at most one row even if several share the same store and date, and with no
     * ORDER BY which one is not fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-189354592, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM StallDayMirror WHERE StoreId = ? AND Date = ?
        |LIMIT 1
        """.trimMargin(), mapper, 2) {
      bindString(0, storeId)
      bindString(1, date)
    }

    override fun toString(): String = "StallDayMirror.sq:selectByStoreAndDate"
  }

  private inner class SelectRecentByStoreQuery<out T : Any>(
    public val storeId: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("StallDayMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("StallDayMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-472061526, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM StallDayMirror WHERE StoreId = ?
        |ORDER BY Date DESC
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindString(0, storeId)
      bindLong(1, limit)
    }

    override fun toString(): String = "StallDayMirror.sq:selectRecentByStore"
  }
}
