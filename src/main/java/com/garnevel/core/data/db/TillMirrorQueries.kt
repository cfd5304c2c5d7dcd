/*
 * Reads and writes a local mirror of tills, one row per till, with the whole till in Json and
 * separate columns for lookup, ordering and sync state. Each read returns a Query that runs its
 * SQL only when executed and maps every row through a caller's mapper or a default row type. The
 * three reads that take arguments use inner Query classes that bind those arguments on each run;
 * the others are built in place. Every write runs through driver.execute and then notifies under
 * "TillMirror", the key all the queries listen on, so anything observing a query re-reads after
 * each write. selectPendingPush lists rows whose SyncStatus is 'PendingPush', and markDrained sets
 * a batch of ids to 'Synced'.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.garnevel.core.data.db.tillMirror.SelectById
import com.garnevel.core.data.db.tillMirror.SelectPendingPush

/**
 * Queries over the till headers mirror. The till is stored whole in Json; the other columns are
 * the ones filtered or sorted on, plus its sync state.
 */
public class TillMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, in the SELECT's order. The first three use !!, so a NULL in
   * Json, SyncStatus or LastSyncDirection throws when that row is mapped. DrainedTimestamp and
   * LastSyncError pass through as nullable.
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
   * Same query, with each row mapped into SelectById through its constructor.
   */
  public fun selectById(id: String): Query<SelectById> = selectById(id, ::SelectById)

  /**
   * The cashier's newest till: latest till date first, then the highest till number.
   */
  public fun <T : Any> selectLatestByCashier(cashierId: String?, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = SelectLatestByCashierQuery(cashierId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectLatestByCashier(cashierId: String?): Query<SelectLatestByCashier> = selectLatestByCashier(cashierId, ::SelectLatestByCashier)

  /**
   * MAX over no matching row yields a single NULL.
   */
  public fun <T : Any> maxNoForPrefix(likePrefix: String?, mapper: (
    MAX: String?,
  ) -> T): Query<T> = MaxNoForPrefixQuery(likePrefix) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun maxNoForPrefix(likePrefix: String?): Query<MaxNoForPrefix> = maxNoForPrefix(likePrefix, ::MaxNoForPrefix)

  /**
   * Lists rows waiting to be pushed, oldest TillDate first and then by No within a date. The
   * column and null rules are the same as selectById.
   */
  public fun <T : Any> selectPendingPush(mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = Query(-1825847469, arrayOf("TillMirror"), driver, "TillMirror.sq",
      "selectPendingPush", """
      |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
      |FROM TillMirror WHERE SyncStatus = 'PendingPush' ORDER BY TillDate ASC, No ASC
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

  /**
   * Filters on Status, not on sync state, so a closed till is listed whatever its SyncStatus. It
   * sorts newest first, the reverse of selectPendingPush.
   */
  public fun <T : Any> selectClosed(mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = Query(-188618198, arrayOf("TillMirror"), driver, "TillMirror.sq",
      "selectClosed", """
      |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
      |FROM TillMirror WHERE Status = 'Closed' ORDER BY TillDate DESC, No DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectClosed(): Query<SelectClosed> = selectClosed(::SelectClosed)

  /**
   * Scans every row but skips the Json. Status and TillDate come back nullable because upsert may
   * store null in them.
   */
  public fun <T : Any> selectForRetention(mapper: (
    salesTillId: String,
    status: String?,
    tillDate: String?,
  ) -> T): Query<T> = Query(1455343251, arrayOf("TillMirror"), driver, "TillMirror.sq",
      "selectForRetention", "SELECT SalesTillId, Status, TillDate FROM TillMirror") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)
    )
  }

  public fun selectForRetention(): Query<SelectForRetention> = selectForRetention(::SelectForRetention)

  /**
   * INSERT OR REPLACE deletes any row that clashes on a unique key and inserts this one. Every
   * column, sync state included, then takes the given values, and nothing from the old row is
   * kept. The date parameter is stored in TillDate.
   */
  public fun upsert(
    sales_till_id: String,
    json: String,
    no: String?,
    status: String?,
    cashier_id: String?,
    date: String?,
    sync_status: String,
    last_sync_direction: String,
    drained_timestamp: String?,
    last_sync_error: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-1735372975, """
        |INSERT OR REPLACE INTO TillMirror(
        |    SalesTillId, Json, No, Status, CashierId, TillDate,
        |    SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          // Bind indexes are zero-based and follow the column list one to one. Reordering either
          // side shifts values into the wrong columns without any error.
          bindString(0, sales_till_id)
          bindString(1, json)
          bindString(2, no)
          bindString(3, status)
          bindString(4, cashier_id)
          bindString(5, date)
          bindString(6, sync_status)
          bindString(7, last_sync_direction)
          bindString(8, drained_timestamp)
          bindString(9, last_sync_error)
        }
    // Emitting "TillMirror" wakes every listener the inner query classes registered, so open
    // observers re-run after the write.
    notifyQueries(-1735372975) { emit ->
      emit("TillMirror")
    }
    return result
  }

  /**
   * Marks a batch as pushed: SyncStatus becomes 'Synced', the direction becomes 'Push', the
   * drained time is set and any error is cleared. For example, ids {"a", "b"} give "IN (?, ?)"
   * with three bound values: the timestamp at index 0 and the ids at 1 and 2.
   */
  public fun markDrained(drainedTimestamp: String?, ids: Collection<String>): QueryResult<Long> {
    val idsIndexes = createArguments(count = ids.size)
    // The identifier is null because the SQL text changes with the number of ids, so no single
    // cached statement could serve every call.
    val result = driver.execute(null, """
        |UPDATE TillMirror
        |SET SyncStatus = 'Synced', LastSyncDirection = 'Push', DrainedTimestamp = ?, LastSyncError = NULL
        |WHERE SalesTillId IN $idsIndexes
        """.trimMargin(), 1 + ids.size) {
          var parameterIndex = 0
          // The timestamp is bound first because its ? comes before the IN list in the statement.
          bindString(parameterIndex++, drainedTimestamp)
          ids.forEach {
            bindString(parameterIndex++, it)
          }
        }
    notifyQueries(-19859416) { emit ->
      emit("TillMirror")
    }
    return result
  }

  /**
   * Removes one till by id. If no row matches, zero rows are affected, and listeners are still
   * notified.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(-1039999681, "DELETE FROM TillMirror WHERE SalesTillId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-1039999681) { emit ->
      emit("TillMirror")
    }
    return result
  }

  /**
   * Backs selectById. It listens on "TillMirror" so every write above triggers a re-run, and it
   * binds id afresh on each execute.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TillMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TillMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-165577712, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM TillMirror WHERE SalesTillId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "TillMirror.sq:selectById"
  }

  /**
   * Backs selectLatestByCashier. LIMIT 1 keeps only the top row of the ordering, so when two tills
   * share a TillDate, the one with the larger No wins. A null cashierId binds NULL, and "CashierId
   * = NULL" is never true in SQL, so then no row comes back.
   */
  private inner class SelectLatestByCashierQuery<out T : Any>(
    public val cashierId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TillMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TillMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-78529625, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM TillMirror WHERE CashierId = ?
        |ORDER BY TillDate DESC, No DESC
        |LIMIT 1
        """.trimMargin(), mapper, 1) {
      bindString(0, cashierId)
    }

    override fun toString(): String = "TillMirror.sq:selectLatestByCashier"
  }

  /**
   * Backs maxNoForPrefix. The bound value is the whole LIKE pattern, so it must carry its own
   * wildcard. With rows "A-01" and "A-02", the pattern "A-%" yields "A-02", while "A-" alone
   * matches only a No equal to "A-".
   */
  private inner class MaxNoForPrefixQuery<out T : Any>(
    public val likePrefix: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TillMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TillMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1958943768, "SELECT MAX(No) FROM TillMirror WHERE No LIKE ?", mapper, 1) {
      bindString(0, likePrefix)
    }

    override fun toString(): String = "TillMirror.sq:maxNoForPrefix"
  }
}
