/*
 * Generated-style SQLite access for three local mirror tables: till stock movements, till stock
 * transfers, and per-device flags. Each read builds a SQLDelight Query whose private inner class
 * binds its arguments and runs fixed SQL. Each read registers listeners on the single table it
 * reads. Each write binds its values, runs an INSERT OR REPLACE or UPDATE, and then calls
 * notifyQueries for that table, so live queries on the same table re-run. Movement and transfer
 * reads return the same five columns: the stored Json plus four sync-bookkeeping fields.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * All statements go through the one driver passed in. Transactions and notifyQueries come from
 * TransacterImpl, so writes made inside a transaction notify listeners according to that base
 * class's rules.
 */
public class TillStockMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 to 2 are read with !!, so a NULL in Json, SyncStatus or LastSyncDirection throws a
   * NullPointerException while mapping. DrainedTimestamp and LastSyncError may be null.
   */
  public fun <T : Any> selectMovementById(id: String, mapper: (
    Json: String,
    SyncStatus: String,
    LastSyncDirection: String,
    DrainedTimestamp: String?,
    LastSyncError: String?,
  ) -> T): Query<T> = SelectMovementByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * Convenience overload that maps each row straight into the SelectMovementById row type, keeping
   * the column order of the generic overload.
   */
  public fun selectMovementById(id: String): Query<SelectMovementById> = selectMovementById(id) {
      Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError ->
    SelectMovementById(
      Json,
      SyncStatus,
      LastSyncDirection,
      DrainedTimestamp,
      LastSyncError
    )
  }

  /**
   * Rows come back ordered by MovementTs. If those timestamps are stored as text, they sort as
   * text.
   */
  public fun <T : Any> selectMovementsByTill(tillId: String, mapper: (
    Json: String,
    SyncStatus: String,
    LastSyncDirection: String,
    DrainedTimestamp: String?,
    LastSyncError: String?,
  ) -> T): Query<T> = SelectMovementsByTillQuery(tillId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectMovementsByTill(tillId: String): Query<SelectMovementsByTill> =
      selectMovementsByTill(tillId) {
      Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError ->
    SelectMovementsByTill(
      Json,
      SyncStatus,
      LastSyncDirection,
      DrainedTimestamp,
      LastSyncError
    )
  }

  /**
   * Returns only the movement id, not its Json. This lets a caller check whether a movement of a
   * given type already exists for a till and product before upserting.
   */
  public fun selectMovementIdByTillProductType(
    tillId: String,
    productId: String,
    type: String,
  ): Query<String> = SelectMovementIdByTillProductTypeQuery(tillId, productId, type) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The mapper contract matches the other movement reads, but rows are filtered by device and by
   * MovementType 'ClosingCount' rather than by till.
   */
  public fun <T : Any> selectClosingCountsByDevice(
    deviceId: String,
    limit: Long,
    mapper: (
      Json: String,
      SyncStatus: String,
      LastSyncDirection: String,
      DrainedTimestamp: String?,
      LastSyncError: String?,
    ) -> T,
  ): Query<T> = SelectClosingCountsByDeviceQuery(deviceId, limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectClosingCountsByDevice(deviceId: String, limit: Long):
      Query<SelectClosingCountsByDevice> = selectClosingCountsByDevice(deviceId, limit) {
      Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError ->
    SelectClosingCountsByDevice(
      Json,
      SyncStatus,
      LastSyncDirection,
      DrainedTimestamp,
      LastSyncError
    )
  }

  /**
   * Built with the Query factory rather than an inner class. It still listens on
   * TillStockMovementMirror, so the count re-runs after upsertMovement or markMovementDrained.
   * COUNT(*) always yields one row, so the !! on column 0 cannot hit an empty cursor.
   */
  public fun countMovements(): Query<Long> = Query(1_999_941_129, arrayOf("TillStockMovementMirror"),
      driver, "TillStockMirror.sq", "countMovements",
      "SELECT COUNT(*) FROM TillStockMovementMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads a single transfer by primary id. The same !! rules as the movement reads apply to the
   * first three columns.
   */
  public fun <T : Any> selectTransferById(id: String, mapper: (
    Json: String,
    SyncStatus: String,
    LastSyncDirection: String,
    DrainedTimestamp: String?,
    LastSyncError: String?,
  ) -> T): Query<T> = SelectTransferByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectTransferById(id: String): Query<SelectTransferById> = selectTransferById(id) {
      Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError ->
    SelectTransferById(
      Json,
      SyncStatus,
      LastSyncDirection,
      DrainedTimestamp,
      LastSyncError
    )
  }

  /**
   * Outbound means rows where the given till is FromTillId. Only transfers whose TransferStatus is
   * exactly 'Pending' are returned.
   */
  public fun <T : Any> selectPendingOutbound(tillId: String, mapper: (
    Json: String,
    SyncStatus: String,
    LastSyncDirection: String,
    DrainedTimestamp: String?,
    LastSyncError: String?,
  ) -> T): Query<T> = SelectPendingOutboundQuery(tillId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectPendingOutbound(tillId: String): Query<SelectPendingOutbound> =
      selectPendingOutbound(tillId) {
      Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError ->
    SelectPendingOutbound(
      Json,
      SyncStatus,
      LastSyncDirection,
      DrainedTimestamp,
      LastSyncError
    )
  }

  /**
   * Mirror of selectPendingOutbound keyed on ToTillId. A transfer between two tills appears as
   * outbound for one and incoming for the other.
   */
  public fun <T : Any> selectPendingIncoming(tillId: String, mapper: (
    Json: String,
    SyncStatus: String,
    LastSyncDirection: String,
    DrainedTimestamp: String?,
    LastSyncError: String?,
  ) -> T): Query<T> = SelectPendingIncomingQuery(tillId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectPendingIncoming(tillId: String): Query<SelectPendingIncoming> =
      selectPendingIncoming(tillId) {
      Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError ->
    SelectPendingIncoming(
      Json,
      SyncStatus,
      LastSyncDirection,
      DrainedTimestamp,
      LastSyncError
    )
  }

  /**
   * Counts rows in TillStockTransferMirror and listens on that table only. Flag or movement writes
   * therefore do not re-run it.
   */
  public fun countTransfers(): Query<Long> = Query(1_971_641_933,
      arrayOf("TillStockTransferMirror"), driver, "TillStockMirror.sq", "countTransfers",
      "SELECT COUNT(*) FROM TillStockTransferMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * FlagValue is nullable. An absent row yields no result, while a stored NULL yields one row
   * whose value is null. A caller using executeAsOneOrNull sees null in both cases unless it maps
   * the row itself.
   */
  public fun <T : Any> selectDeviceFlag(
    deviceId: String,
    key: String,
    mapper: (FlagValue: String?) -> T,
  ): Query<T> = SelectDeviceFlagQuery(deviceId, key) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun selectDeviceFlag(deviceId: String, key: String): Query<SelectDeviceFlag> =
      selectDeviceFlag(deviceId, key) { FlagValue ->
    SelectDeviceFlag(
      FlagValue
    )
  }

  /**
   * Writes the full row, and every column is supplied by the caller, including the sync state. An
   * upsert therefore does not preserve an earlier DrainedTimestamp or LastSyncError unless the
   * caller passes them again.
   */
  public fun upsertMovement(
    id: String,
    json: String,
    tillId: String,
    deviceId: String,
    type: String,
    productId: String,
    ts: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE means a row that conflicts on a unique key is deleted and this one
    // inserted in its place. The fixed integer lets the driver reuse a cached prepared statement
    // for this constant SQL.
    val result = driver.execute(-2_011_306_062,
        """
        |INSERT OR REPLACE INTO TillStockMovementMirror(
        |    TillStockMovementId, Json, SalesTillId, DeviceId, MovementType, ProductId, MovementTs,
        |    SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError)
        |VALUES (?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, id)
          bindString(1, json)
          bindString(2, tillId)
          bindString(3, deviceId)
          bindString(4, type)
          bindString(5, productId)
          bindString(6, ts)
          bindString(7, syncStatus)
          bindString(8, lastSyncDirection)
          // bindString with a null value binds SQL NULL, so an undrained movement stores NULL here
          // rather than an empty string.
          bindString(9, drainedTimestamp)
          bindString(10, lastSyncError)
        }
    // Runs only after driver.execute returns. If the insert throws, no listener is told the table
    // changed.
    notifyQueries(-2_011_306_062) { emit ->
      emit("TillStockMovementMirror")
    }
    return result
  }

  /**
   * Marks a batch as pushed. The SQL forces SyncStatus 'Synced' and LastSyncDirection 'Push',
   * stores drainedAt, and clears LastSyncError for every listed id. Ids with no row are ignored by
   * the WHERE clause.
   */
  public fun markMovementDrained(drainedAt: String?, ids: Collection<String>): QueryResult<Long> {
    // Builds one placeholder per id. For example, three ids give (?, ?, ?), so the statement has 1
    // + 3 = 4 parameters.
    val idsIndexes = createArguments(count = ids.size)
    // The SQL text changes with the number of ids. The identifier is therefore null, so the driver
    // does not cache this statement under a fixed key.
    val result = driver.execute(null, """
        |UPDATE TillStockMovementMirror
        |SET SyncStatus = 'Synced', LastSyncDirection = 'Push', DrainedTimestamp = ?, LastSyncError = NULL
        |WHERE TillStockMovementId IN $idsIndexes
        """.trimMargin(), 1 + ids.size) {
          // Parameter 0 is the SET value and must be bound first. Ids then fill indexes 1 through
          // ids.size in iteration order, matching the placeholders in the IN list.
          bindString(0, drainedAt)
          var boundParameter = 1
          ids.forEach { bindString(boundParameter++, it) }
        }
    // Notifies even when the UPDATE touched no rows. Listeners on the movement table re-run after
    // every call.
    notifyQueries(-1_428_155_865) { emit ->
      emit("TillStockMovementMirror")
    }
    return result
  }

  /**
   * Same full-row replace pattern as upsertMovement, but for transfers. TransferStatus here is
   * what selectPendingOutbound and selectPendingIncoming filter on.
   */
  public fun upsertTransfer(
    id: String,
    json: String,
    fromTillId: String,
    toTillId: String,
    status: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ): QueryResult<Long> {
    // Nine columns and nine placeholders. Adding a column means updating the column list, the
    // VALUES list, the count argument and the bind indexes together.
    val result = driver.execute(-626_745_618,
        """
        |INSERT OR REPLACE INTO TillStockTransferMirror(
        |    TillStockTransferId, Json, FromTillId, ToTillId, TransferStatus,
        |    SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError)
        |VALUES (?, ?, ?, ?, ?,
        |    ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, json)
          bindString(2, fromTillId)
          bindString(3, toTillId)
          bindString(4, status)
          bindString(5, syncStatus)
          bindString(6, lastSyncDirection)
          bindString(7, drainedTimestamp)
          bindString(8, lastSyncError)
        }
    // Only TillStockTransferMirror listeners are notified, so movement and flag queries stay
    // untouched.
    notifyQueries(-626_745_618) { emit ->
      emit("TillStockTransferMirror")
    }
    return result
  }

  /**
   * Same batching as markMovementDrained but on transfers. It changes only sync fields, so
   * TransferStatus is left as it was, and a 'Pending' transfer stays in the pending reads after
   * being drained.
   */
  public fun markTransferDrained(drainedAt: String?, ids: Collection<String>): QueryResult<Long> {
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """
        |UPDATE TillStockTransferMirror
        |SET SyncStatus = 'Synced', LastSyncDirection = 'Push', DrainedTimestamp = ?, LastSyncError = NULL
        |WHERE TillStockTransferId IN $idsIndexes
        """.trimMargin(), 1 + ids.size) {
          // Index 0 is drainedAt and ids start at 1. With two ids, parameters 1 and 2 carry them.
          bindString(0, drainedAt)
          var boundParameter = 1
          ids.forEach { bindString(boundParameter++, it) }
        }
    // Runs after the UPDATE regardless of how many rows matched.
    notifyQueries(-445_382_805) { emit ->
      emit("TillStockTransferMirror")
    }
    return result
  }

  /**
   * Stores one flag per device and key pair, replacing any row that conflicts on a unique key. A
   * null value is stored as SQL NULL rather than removing the row.
   */
  public fun upsertDeviceFlag(
    deviceId: String,
    key: String,
    `value`: String?,
  ): QueryResult<Long> {
    // The value argument is backtick-quoted to match the generated parameter name, and it binds at
    // index 2 after deviceId and key.
    val result = driver.execute(1_501_014_309,
        """
        |INSERT OR REPLACE INTO PosDeviceFlagMirror(PosDeviceId, FlagKey, FlagValue)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, deviceId)
          bindString(1, key)
          bindString(2, `value`)
        }
    // Re-runs any live selectDeviceFlag query, since those listen on PosDeviceFlagMirror.
    notifyQueries(1_501_014_309) { emit ->
      emit("PosDeviceFlagMirror")
    }
    return result
  }

  /**
   * Holds the bound id so that each execute, including re-runs triggered by listeners, binds the
   * same argument. It is an inner class so it reaches the outer driver.
   */
  private inner class SelectMovementByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on the table name is what links this query to the notifyQueries calls made by
     * upsertMovement and markMovementDrained.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("TillStockMovementMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TillStockMovementMirror", listener = listener)
    }

    /**
     * The mapper passed here is the cursor-walking wrapper supplied by Query. The constructor
     * mapper converts one row at a time.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_957_536_015,
        """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM TillStockMovementMirror WHERE TillStockMovementId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "TillStockMirror.sq:selectMovementById"
  }

  /**
   * Keyed by tillId only. Every movement for that till is returned, whatever its type or device.
   */
  private inner class SelectMovementsByTillQuery<out T : Any>(
    public val tillId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TillStockMovementMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TillStockMovementMirror", listener = listener)
    }

    /**
     * There is no LIMIT, so the result grows with the till's full movement history in the mirror.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-882_116_960,
        """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM TillStockMovementMirror WHERE SalesTillId = ? ORDER BY MovementTs
        """.trimMargin(), mapper, 1) {
      bindString(0, tillId)
    }

    override fun toString(): String = "TillStockMirror.sq:selectMovementsByTill"
  }

  /**
   * Three string filters are kept as fields so that re-execution binds the same till, product and
   * type.
   */
  private inner class SelectMovementIdByTillProductTypeQuery<out T : Any>(
    public val tillId: String,
    public val productId: String,
    public val type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TillStockMovementMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TillStockMovementMirror", listener = listener)
    }

    /**
     * LIMIT 1 returns at most one id. With no ORDER BY, if several rows match, which one is
     * returned is up to SQLite.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-454_329_181,
        """
        |SELECT TillStockMovementId FROM TillStockMovementMirror
        |WHERE SalesTillId = ? AND ProductId = ? AND MovementType = ? LIMIT 1
        """.trimMargin(), mapper, 3) {
      bindString(0, tillId)
      bindString(1, productId)
      bindString(2, type)
    }

    override fun toString(): String = "TillStockMirror.sq:selectMovementIdByTillProductType"
  }

  /**
   * limit is a Long bound with bindLong. For example, a limit of 5 returns at most the first five
   * matching rows.
   */
  private inner class SelectClosingCountsByDeviceQuery<out T : Any>(
    public val deviceId: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TillStockMovementMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TillStockMovementMirror", listener = listener)
    }

    /**
     * Rows are ordered by TillStockMovementId descending, so the ids' own sort order, not
     * MovementTs, decides which rows fall within the limit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_567_047_478,
        """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM TillStockMovementMirror
        |WHERE DeviceId = ? AND MovementType = 'ClosingCount'
        |ORDER BY TillStockMovementId DESC LIMIT ?
        """.trimMargin(), mapper, 2) {
      bindString(0, deviceId)
      // The limit is a bound parameter rather than text in the SQL. The statement string stays
      // constant, which allows the fixed identifier.
      bindLong(1, limit)
    }

    override fun toString(): String = "TillStockMirror.sq:selectClosingCountsByDevice"
  }

  /**
   * Transfer reads listen on TillStockTransferMirror, so only upsertTransfer and
   * markTransferDrained re-run them.
   */
  private inner class SelectTransferByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TillStockTransferMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TillStockTransferMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_089_673_261,
        """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM TillStockTransferMirror WHERE TillStockTransferId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "TillStockMirror.sq:selectTransferById"
  }

  /**
   * The tillId field is re-bound on each execution. A change in TransferStatus through
   * upsertTransfer can therefore move a row out of this result on the next refresh.
   */
  private inner class SelectPendingOutboundQuery<out T : Any>(
    public val tillId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TillStockTransferMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TillStockTransferMirror", listener = listener)
    }

    /**
     * The status comparison is against the literal 'Pending', so it depends on the exact text that
     * upsertTransfer stored.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_047_427_031,
        """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM TillStockTransferMirror
        |WHERE FromTillId = ? AND TransferStatus = 'Pending'
        """.trimMargin(), mapper, 1) {
      bindString(0, tillId)
    }

    override fun toString(): String = "TillStockMirror.sq:selectPendingOutbound"
  }

  /**
   * Same listener wiring as the outbound query. Both react to every write on the transfer table,
   * not only to changes for this till.
   */
  private inner class SelectPendingIncomingQuery<out T : Any>(
    public val tillId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TillStockTransferMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TillStockTransferMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_083_147_533,
        """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM TillStockTransferMirror
        |WHERE ToTillId = ? AND TransferStatus = 'Pending'
        """.trimMargin(), mapper, 1) {
      bindString(0, tillId)
    }

    override fun toString(): String = "TillStockMirror.sq:selectPendingIncoming"
  }

  /**
   * Keyed by both device and flag key, so one query instance tracks exactly one flag.
   */
  private inner class SelectDeviceFlagQuery<out T : Any>(
    public val deviceId: String,
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PosDeviceFlagMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PosDeviceFlagMirror", listener = listener)
    }

    /**
     * Single-line SQL needs no trimMargin. The two bound values fill the two placeholders in
     * order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(426_584_242,
        """SELECT FlagValue FROM PosDeviceFlagMirror WHERE PosDeviceId = ? AND FlagKey = ?""",
        mapper, 2) {
      bindString(0, deviceId)
      bindString(1, key)
    }

    /**
     * The label is the .sq file name and query name, matching the strings passed to the Query
     * factory in countMovements and countTransfers.
     */
    override fun toString(): String = "TillStockMirror.sq:selectDeviceFlag"
  }
}
