/*
 * Keeps a local mirror of table sessions in the TableSessionMirror table, storing each session as
 * a JSON string plus sync bookkeeping (sync status, last direction, drain time, last error), and
 * exposes typed reads and writes over it. Each read hands the same five columns to a
 * caller-supplied mapper or to a matching row class. Each write runs its statement and then
 * notifies listeners registered under "TableSessionMirror", so every live Query built here
 * re-runs. The push cycle runs in a fixed order: upsert stores rows with a sync status,
 * selectPendingPush reads the 'PendingPush' rows oldest first, and markDrained flips the pushed
 * ids to 'Synced'.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.garnevel.core.data.db.tableSessionMirror.SelectById
import com.garnevel.core.data.db.tableSessionMirror.SelectPendingPush

/**
 * Extends TransacterImpl, which supplies notifyQueries and transaction support over the same
 * driver, so a caller can group several writes, such as upsert calls followed by markDrained, into
 * one transaction.
 */
public class TableSessionMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 to 2 are read with !!, so a row whose Json, SyncStatus or LastSyncDirection is NULL
   * throws NullPointerException while it is mapped; DrainedTimestamp and LastSyncError pass
   * through as null.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    JSON: String,
    SYNCSTATUS: String,
    LASTSYNCDIRECTION: String,
    DRAINEDTIMESTAMP: String?,
    LASTSYNCERROR: String?,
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
   * Uses the row class constructor as the mapper, so the five columns become the SelectById fields
   * in the same order.
   */
  public fun selectById(id: String): Query<SelectById> = selectById(id, ::SelectById)

  /**
   * Latest cached row for a single dining table, by Timestamp.
   */
  public fun <T : Any> selectLatestForTable(diningTableId: String?, mapper: (
    JSON: String,
    SYNCSTATUS: String,
    LASTSYNCDIRECTION: String,
    DRAINEDTIMESTAMP: String?,
    LASTSYNCERROR: String?,
  ) -> T): Query<T> = SelectLatestForTableQuery(diningTableId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectLatestForTable(diningTableId: String?): Query<SelectLatestForTable> =
      selectLatestForTable(diningTableId, ::SelectLatestForTable)

  /**
   * Latest cached envelope per distinct table.
   */
  public fun <T : Any> selectLatestPerTable(mapper: (
    JSON: String,
    SYNCSTATUS: String,
    LASTSYNCDIRECTION: String,
    DRAINEDTIMESTAMP: String?,
    LASTSYNCERROR: String?,
  ) -> T): Query<T> = Query(36086179, arrayOf("TableSessionMirror"), driver, "TableSessionMirror.sq",
      "selectLatestPerTable",
      """
      |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
      |FROM TableSessionMirror
      |WHERE Timestamp = (
      |    SELECT MAX(newest.Timestamp) FROM TableSessionMirror newest
      |    WHERE newest.DiningTableId = TableSessionMirror.DiningTableId
      |)
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * The correlated subquery keeps a row only when its Timestamp equals the newest Timestamp for
   * its own DiningTableId. For example, table A with rows at t1 and t2 yields only the t2 row,
   * while two rows sharing the maximum both come back. Rows with a NULL DiningTableId or a NULL
   * Timestamp never satisfy the equality and are left out.
   */
  public fun selectLatestPerTable(): Query<SelectLatestPerTable> = selectLatestPerTable(::SelectLatestPerTable)

  /**
   * Open sessions for a table (status `Seated`, `Ordered`, `Served`
   * or `CheckRequested`), newest first.
   */
  public fun <T : Any> selectOpenForTable(diningTableId: String?, mapper: (
    JSON: String,
    SYNCSTATUS: String,
    LASTSYNCDIRECTION: String,
    DRAINEDTIMESTAMP: String?,
    LASTSYNCERROR: String?,
  ) -> T): Query<T> = SelectOpenForTableQuery(diningTableId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * Only the four listed statuses count as open, so rows with a NULL Status or any other value are
   * excluded.
   */
  public fun selectOpenForTable(diningTableId: String?): Query<SelectOpenForTable> =
      selectOpenForTable(diningTableId, ::SelectOpenForTable)

  /**
   * Sessions for a single table whose envelope `Timestamp` is at
   * least the supplied floor, narrowed to non-`Available` statuses.
   */
  public fun <T : Any> selectForTableSince(
    diningTableId: String?,
    since: String?,
    mapper: (
      JSON: String,
      SYNCSTATUS: String,
      LASTSYNCDIRECTION: String,
      DRAINEDTIMESTAMP: String?,
      LASTSYNCERROR: String?,
    ) -> T,
  ): Query<T> = SelectForTableSinceQuery(diningTableId, since) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * Timestamp is compared as text against the bound floor, so the ordering is lexicographic. A
   * null since binds NULL, and ">= NULL" matches nothing. Status IS NULL is tested explicitly
   * because "<> 'Available'" is unknown for NULL and would otherwise drop those rows.
   */
  public fun selectForTableSince(diningTableId: String?, since: String?): Query<SelectForTableSince> =
      selectForTableSince(diningTableId, since, ::SelectForTableSince)

  /**
   * Orders the group's rows oldest first, unlike the per-table reads, which return newest first.
   */
  public fun <T : Any> selectByGroup(tableGroupId: String?, mapper: (
    JSON: String,
    SYNCSTATUS: String,
    LASTSYNCDIRECTION: String,
    DRAINEDTIMESTAMP: String?,
    LASTSYNCERROR: String?,
  ) -> T): Query<T> = SelectByGroupQuery(tableGroupId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectByGroup(tableGroupId: String?): Query<SelectByGroup> = selectByGroup(tableGroupId,
      ::SelectByGroup)

  /**
   * Find the cached session that owns a given ticket (by latest
   * Timestamp).
   */
  public fun <T : Any> selectByTicket(ticketId: String?, mapper: (
    JSON: String,
    SYNCSTATUS: String,
    LASTSYNCDIRECTION: String,
    DRAINEDTIMESTAMP: String?,
    LASTSYNCERROR: String?,
  ) -> T): Query<T> = SelectByTicketQuery(ticketId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * LIMIT 1 after a descending sort returns the newest row that references the ticket; if several
   * rows share that Timestamp, SQL does not fix which one is returned.
   */
  public fun selectByTicket(ticketId: String?): Query<SelectByTicket> = selectByTicket(ticketId,
      ::SelectByTicket)

  /**
   * Pending envelopes that have not been drained into the gateway
   * yet, ordered by Timestamp ASC.
   */
  public fun <T : Any> selectPendingPush(mapper: (
    JSON: String,
    SYNCSTATUS: String,
    LASTSYNCDIRECTION: String,
    DRAINEDTIMESTAMP: String?,
    LASTSYNCERROR: String?,
  ) -> T): Query<T> = Query(1423607014, arrayOf("TableSessionMirror"), driver, "TableSessionMirror.sq",
      "selectPendingPush",
      """
      |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
      |FROM TableSessionMirror WHERE SyncStatus = 'PendingPush' ORDER BY Timestamp ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * Matches the literal 'PendingPush', so the value upsert writes into SyncStatus must be exactly
   * that string for a row to be picked up; ascending order pushes older envelopes first.
   */
  public fun selectPendingPush(): Query<SelectPendingPush> = selectPendingPush(::SelectPendingPush)

  /**
   * Reads every row with no filter; TableSessionId is asserted non-null, while Timestamp may come
   * back null.
   */
  public fun <T : Any> selectAllTimestamps(mapper: (
    TABLESESSIONID: String,
    TIMESTAMP: String?,
  ) -> T): Query<T> = Query(-1072667405, arrayOf("TableSessionMirror"), driver, "TableSessionMirror.sq",
      "selectAllTimestamps", """
  |SELECT TableSessionId, Timestamp FROM TableSessionMirror
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun selectAllTimestamps(): Query<SelectAllTimestamps> = selectAllTimestamps(::SelectAllTimestamps)

  /**
   * INSERT OR REPLACE makes SQLite delete any row that conflicts on a unique or primary key and
   * insert the new one, so all eleven columns are overwritten. A caller that wants to keep the
   * existing sync fields must pass them back in.
   */
  public fun upsert(
    id: String,
    json: String,
    diningTableId: String?,
    status: String?,
    ticketId: String?,
    tableGroupId: String?,
    timestamp: String?,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ): QueryResult<Long> {
    // The fixed identifier lets the driver reuse a prepared statement for this unchanging SQL; the
    // same number is passed to notifyQueries below.
    val result = driver.execute(1867534238, """
        |INSERT OR REPLACE INTO TableSessionMirror(
        |    TableSessionId, Json, DiningTableId, Status, TicketId, TableGroupId, Timestamp,
        |    SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError)
        |VALUES (?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // Bind positions are zero-based and follow the column list in the INSERT exactly;
          // reordering either side silently stores values in the wrong columns.
          bindString(0, id)
          bindString(1, json)
          bindString(2, diningTableId)
          bindString(3, status)
          bindString(4, ticketId)
          bindString(5, tableGroupId)
          bindString(6, timestamp)
          bindString(7, syncStatus)
          bindString(8, lastSyncDirection)
          bindString(9, drainedTimestamp)
          bindString(10, lastSyncError)
        }
    // Fires after the statement runs, so any listening Query re-reads rows that already include
    // this write.
    notifyQueries(1867534238) { emit ->
      emit("TableSessionMirror")
    }
    return result
  }

  /**
   * Changes only Timestamp. An id that matches no row updates nothing and raises no error; the
   * returned QueryResult carries the count the driver reports.
   */
  public fun setTimestamp(timestamp: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-1511603709,
        """UPDATE TableSessionMirror SET Timestamp = ? WHERE TableSessionId = ?""", 2) {
          bindString(0, timestamp)
          bindString(1, id)
        }
    notifyQueries(-1511603709) { emit ->
      emit("TableSessionMirror")
    }
    return result
  }

  /**
   * Marks the given ids as successfully pushed and clears any stored error, so they no longer
   * match selectPendingPush.
   */
  public fun markDrained(drainedTimestamp: String?, ids: Collection<String>):
      QueryResult<Long> {
    // createArguments builds one placeholder per id in parentheses, so the SQL text depends on the
    // size of the collection.
    val idsIndexes = createArguments(count = ids.size)
    // Passes a null identifier because the SQL differs with the id count and cannot be cached
    // under one number. For three ids the clause becomes "IN (?, ?, ?)" with four parameters:
    // drainedTimestamp at index 0 and the ids at 1 to 3.
    val result = driver.execute(null, """
        |UPDATE TableSessionMirror
        |SET SyncStatus = 'Synced', LastSyncDirection = 'Push', DrainedTimestamp = ?, LastSyncError = NULL
        |WHERE TableSessionId IN $idsIndexes
        """.trimMargin(), 1 + ids.size) {
          // The post-increment binds drainedTimestamp at 0 and then each id in iteration order,
          // matching the placeholder positions.
          var parameterIndex = 0
          bindString(parameterIndex++, drainedTimestamp)
          ids.forEach {
            bindString(parameterIndex++, it)
          }
        }
    // Notification uses a fixed identifier even though the statement itself ran uncached.
    notifyQueries(-478797829) { emit ->
      emit("TableSessionMirror")
    }
    return result
  }

  /**
   * Holds the bound id and re-runs the SQL on every execute; listeners are registered by table
   * name, so any write that notifies "TableSessionMirror" invalidates this query.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("TableSessionMirror", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("TableSessionMirror", listener = listener)
    }

    /**
     * Uses a fixed identifier because this SQL text never changes between calls.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1897827805,
        """
    |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
    |FROM TableSessionMirror WHERE TableSessionId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * The label shown when the query is printed or logged.
     */
    public override fun toString(): String = "TableSessionMirror.sq:selectById"
  }

  private inner class SelectLatestForTableQuery<out T : Any>(
    public val diningTableId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("TableSessionMirror", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("TableSessionMirror", listener = listener)
    }

    /**
     * Uses a null identifier because the SQL text varies: "= NULL" never matches in SQL, so a null
     * diningTableId switches to "IS ?". Bound to NULL, that clause selects rows with no table.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
    |FROM TableSessionMirror WHERE DiningTableId ${ if (diningTableId == null) "IS" else "=" } ?
    |ORDER BY Timestamp DESC LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, diningTableId)
    }

    public override fun toString(): String = "TableSessionMirror.sq:selectLatestForTable"
  }

  private inner class SelectOpenForTableQuery<out T : Any>(
    public val diningTableId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("TableSessionMirror", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("TableSessionMirror", listener = listener)
    }

    /**
     * Switches between IS and = the same way as the latest-for-table query, so a null table id
     * still finds rows with no table.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
    |FROM TableSessionMirror
    |WHERE DiningTableId ${ if (diningTableId == null) "IS" else "=" } ?
    |  AND Status IN ('Seated', 'Ordered', 'Served', 'CheckRequested')
    |ORDER BY Timestamp DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, diningTableId)
    }

    public override fun toString(): String = "TableSessionMirror.sq:selectOpenForTable"
  }

  private inner class SelectForTableSinceQuery<out T : Any>(
    public val diningTableId: String?,
    public val since: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("TableSessionMirror", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("TableSessionMirror", listener = listener)
    }

    /**
     * Binds two parameters, the table id first and then the floor, in the order their placeholders
     * appear in the SQL.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
    |FROM TableSessionMirror
    |WHERE DiningTableId ${ if (diningTableId == null) "IS" else "=" } ?
    |  AND Timestamp >= ?
    |  AND (Status IS NULL OR Status <> 'Available')
    |ORDER BY Timestamp DESC
    """.trimMargin(), mapper, 2) {
      bindString(0, diningTableId)
      bindString(1, since)
    }

    public override fun toString(): String = "TableSessionMirror.sq:selectForTableSince"
  }

  private inner class SelectByGroupQuery<out T : Any>(
    public val tableGroupId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("TableSessionMirror", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("TableSessionMirror", listener = listener)
    }

    /**
     * A null tableGroupId selects rows with no group through "IS ?".
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
    |FROM TableSessionMirror WHERE TableGroupId ${ if (tableGroupId == null) "IS" else "=" } ? ORDER BY Timestamp ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, tableGroupId)
    }

    public override fun toString(): String = "TableSessionMirror.sq:selectByGroup"
  }

  private inner class SelectByTicketQuery<out T : Any>(
    public val ticketId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener): Unit {
      driver.addListener("TableSessionMirror", listener = listener)
    }

    public override fun removeListener(listener: Listener): Unit {
      driver.removeListener("TableSessionMirror", listener = listener)
    }

    /**
     * A null ticketId becomes "IS ?" and returns the newest row that has no ticket, rather than
     * nothing.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
    |FROM TableSessionMirror WHERE TicketId ${ if (ticketId == null) "IS" else "=" } ? ORDER BY Timestamp DESC LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, ticketId)
    }

    public override fun toString(): String = "TableSessionMirror.sq:selectByTicket"
  }
}
