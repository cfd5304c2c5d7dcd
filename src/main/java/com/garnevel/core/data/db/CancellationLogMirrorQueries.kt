/*
 * Stores and reads rows of the CancellationLogMirror table through a SqlDriver, each row carrying
 * a Drained flag of 0 or 1. A row enters through insert with Drained set to 0, is picked up oldest
 * first by selectUndrained, is flipped to 1 by markDrained, then appears in
 * selectDrainedForRetention and can be removed with deleteById. Every write calls notifyQueries
 * with the table name, and every query here listens under that same name, so any live query over
 * the table re-runs after any insert, update or delete. Each select has two forms: one hands raw
 * columns to a caller's mapper, the other builds a row object from them.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.garnevel.core.data.db.cancellationLogMirror.SelectDrainedForRetention

/**
 * Extends TransacterImpl, which supplies the driver field used by every method and the
 * notifyQueries call that every write makes after running its statement.
 */
class CancellationLogMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads rows matching one CancellationLogId, column by column in the order of the SELECT in
   * SelectByIdQuery. Columns 0, 1, 11, 15, 19 and 20 are unwrapped with !!, so a NULL in
   * CancellationLogId, Action, CashierId, SalesTillId, LogTs or Drained throws while the row is
   * mapped. The other columns, including DurationSeconds at 18, pass through as nullable. The
   * cursor is read by position only, so the mapper's parameter order must match that column list.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    cancellationLogId: String,
    action: String,
    ticketId: String?,
    ticketNo: String?,
    lineItemId: String?,
    productId: String?,
    productName: String?,
    quantity: String?,
    unitPrice: String?,
    amount: String?,
    reason: String?,
    cashierId: String,
    cashierName: String?,
    supervisorId: String?,
    supervisorName: String?,
    salesTillId: String,
    deviceId: String?,
    storeId: String?,
    durationSeconds: Long?,
    logTs: String,
    drained: Long,
    reasonCode: String?,
    witnessId: String?,
    witnessName: String?,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getString(19)!!,
      cursor.getLong(20)!!,
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)
    )
  }

  /**
   * Maps the row into a CancellationLogMirror by passing every column through in the same order.
   * An id that matches no row yields no rows rather than an error.
   */
  public fun selectById(id: String): Query<CancellationLogMirror> = selectById(id) {
      cancellationLogId, action, ticketId, ticketNo, lineItemId, productId, productName, quantity,
      unitPrice, amount, reason, cashierId, cashierName, supervisorId, supervisorName, salesTillId,
      deviceId, storeId, durationSeconds, logTs, drained, reasonCode, witnessId, witnessName
    ->
    CancellationLogMirror(
      cancellationLogId,
      action,
      ticketId,
      ticketNo,
      lineItemId,
      productId,
      productName,
      quantity,
      unitPrice,
      amount,
      reason,
      cashierId,
      cashierName,
      supervisorId,
      supervisorName,
      salesTillId,
      deviceId,
      storeId,
      durationSeconds,
      logTs,
      drained,
      reasonCode,
      witnessId,
      witnessName
    )
  }

  /**
   * Reads columns exactly as selectById does, but over the rows that SelectUndrainedQuery returns:
   * those with Drained = 0, smallest LogTs first, at most limit of them. LogTs is read as a
   * string, so the ordering is text order. That matches time order only while every timestamp is
   * written in one fixed-width format.
   */
  public fun <T : Any> selectUndrained(limit: Long, mapper: (
    cancellationLogId: String,
    action: String,
    ticketId: String?,
    ticketNo: String?,
    lineItemId: String?,
    productId: String?,
    productName: String?,
    quantity: String?,
    unitPrice: String?,
    amount: String?,
    reason: String?,
    cashierId: String,
    cashierName: String?,
    supervisorId: String?,
    supervisorName: String?,
    salesTillId: String,
    deviceId: String?,
    storeId: String?,
    durationSeconds: Long?,
    logTs: String,
    drained: Long,
    reasonCode: String?,
    witnessId: String?,
    witnessName: String?,
  ) -> T): Query<T> = SelectUndrainedQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getString(19)!!,
      cursor.getLong(20)!!,
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)
    )
  }

  /**
   * Typed form of selectUndrained. With limit 50 and 120 undrained rows, it yields the 50 with the
   * smallest LogTs. The other 70 come back in later calls once the first 50 are marked drained.
   */
  public fun selectUndrained(limit: Long): Query<CancellationLogMirror> = selectUndrained(limit) {
      cancellationLogId, action, ticketId, ticketNo, lineItemId, productId, productName, quantity,
      unitPrice, amount, reason, cashierId, cashierName, supervisorId, supervisorName, salesTillId,
      deviceId, storeId, durationSeconds, logTs, drained, reasonCode, witnessId, witnessName
    ->
    CancellationLogMirror(
      cancellationLogId,
      action,
      ticketId,
      ticketNo,
      lineItemId,
      productId,
      productName,
      quantity,
      unitPrice,
      amount,
      reason,
      cashierId,
      cashierName,
      supervisorId,
      supervisorName,
      salesTillId,
      deviceId,
      storeId,
      durationSeconds,
      logTs,
      drained,
      reasonCode,
      witnessId,
      witnessName
    )
  }

  /**
   * Reads every row whose SalesTillId equals tillId, drained or not, sorted by LogTs with no
   * limit. Columns are read at the same positions as in selectById.
   */
  public fun <T : Any> selectByTill(tillId: String, mapper: (
    cancellationLogId: String,
    action: String,
    ticketId: String?,
    ticketNo: String?,
    lineItemId: String?,
    productId: String?,
    productName: String?,
    quantity: String?,
    unitPrice: String?,
    amount: String?,
    reason: String?,
    cashierId: String,
    cashierName: String?,
    supervisorId: String?,
    supervisorName: String?,
    salesTillId: String,
    deviceId: String?,
    storeId: String?,
    durationSeconds: Long?,
    logTs: String,
    drained: Long,
    reasonCode: String?,
    witnessId: String?,
    witnessName: String?,
  ) -> T): Query<T> = SelectByTillQuery(tillId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getString(19)!!,
      cursor.getLong(20)!!,
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)
    )
  }

  /**
   * Typed form of selectByTill. An unknown till id yields an empty result, not an error.
   */
  public fun selectByTill(tillId: String): Query<CancellationLogMirror> = selectByTill(tillId) {
      cancellationLogId, action, ticketId, ticketNo, lineItemId, productId, productName, quantity,
      unitPrice, amount, reason, cashierId, cashierName, supervisorId, supervisorName, salesTillId,
      deviceId, storeId, durationSeconds, logTs, drained, reasonCode, witnessId, witnessName
    ->
    CancellationLogMirror(
      cancellationLogId,
      action,
      ticketId,
      ticketNo,
      lineItemId,
      productId,
      productName,
      quantity,
      unitPrice,
      amount,
      reason,
      cashierId,
      cashierName,
      supervisorId,
      supervisorName,
      salesTillId,
      deviceId,
      storeId,
      durationSeconds,
      logTs,
      drained,
      reasonCode,
      witnessId,
      witnessName
    )
  }

  /**
   * Reads the rows for one ticket whose Action is CancelItem or ReduceQuantity, sorted by LogTs. A
   * null ticketId is accepted. Through the IS comparison in SelectLineCancelsForTicketQuery, it
   * matches rows whose TicketId is NULL instead of matching nothing.
   */
  public fun <T : Any> selectLineCancelsForTicket(ticketId: String?, mapper: (
    cancellationLogId: String,
    action: String,
    ticketId: String?,
    ticketNo: String?,
    lineItemId: String?,
    productId: String?,
    productName: String?,
    quantity: String?,
    unitPrice: String?,
    amount: String?,
    reason: String?,
    cashierId: String,
    cashierName: String?,
    supervisorId: String?,
    supervisorName: String?,
    salesTillId: String,
    deviceId: String?,
    storeId: String?,
    durationSeconds: Long?,
    logTs: String,
    drained: Long,
    reasonCode: String?,
    witnessId: String?,
    witnessName: String?,
  ) -> T): Query<T> = SelectLineCancelsForTicketQuery(ticketId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getString(19)!!,
      cursor.getLong(20)!!,
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23)
    )
  }

  /**
   * Typed form of selectLineCancelsForTicket, building one CancellationLogMirror per matching row.
   */
  public fun selectLineCancelsForTicket(ticketId: String?): Query<CancellationLogMirror> =
      selectLineCancelsForTicket(ticketId) {
      // The third value is named ticketId_ so that it does not shadow the function's ticketId
      // parameter. It holds the row's own TicketId column.
      cancellationLogId, action, ticketId_, ticketNo, lineItemId, productId, productName, quantity,
      unitPrice, amount, reason, cashierId, cashierName, supervisorId, supervisorName, salesTillId,
      deviceId, storeId, durationSeconds, logTs, drained, reasonCode, witnessId, witnessName
    ->
    CancellationLogMirror(
      cancellationLogId,
      action,
      ticketId_,
      ticketNo,
      lineItemId,
      productId,
      productName,
      quantity,
      unitPrice,
      amount,
      reason,
      cashierId,
      cashierName,
      supervisorId,
      supervisorName,
      salesTillId,
      deviceId,
      storeId,
      durationSeconds,
      logTs,
      drained,
      reasonCode,
      witnessId,
      witnessName
    )
  }

  /**
   * Counts rows with Drained = 0. COUNT(*) always returns exactly one row, so the !! on column 0
   * holds, and an empty table gives 0. It is built with the Query factory under the
   * CancellationLogMirror table name, so every write in this class makes it re-run.
   */
  public fun countUndrained(): Query<Long> = Query(-729151069, arrayOf("CancellationLogMirror"),
      driver, "CancellationLogMirror.sq", "countUndrained",
      "SELECT COUNT(*) FROM CancellationLogMirror WHERE Drained = 0") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads only CancellationLogId, SalesTillId and LogTs for every row with Drained = 1, in no set
   * order and with no limit. All three are unwrapped with !!, so a NULL in any of them throws
   * while mapping.
   */
  public fun <T : Any> selectDrainedForRetention(mapper: (
    cancellationLogId: String,
    salesTillId: String,
    logTs: String,
  ) -> T): Query<T> = Query(1813876060, arrayOf("CancellationLogMirror"), driver,
      "CancellationLogMirror.sq", "selectDrainedForRetention",
      "SELECT CancellationLogId, SalesTillId, LogTs FROM CancellationLogMirror WHERE Drained = 1") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * Typed form that wraps each three-column row in SelectDrainedForRetention.
   */
  public fun selectDrainedForRetention(): Query<SelectDrainedForRetention> =
      selectDrainedForRetention { cancellationLogId, salesTillId, logTs ->
    SelectDrainedForRetention(
      cancellationLogId,
      salesTillId,
      logTs
    )
  }

  /**
   * Writes one row with Drained always set to 0. Under INSERT OR REPLACE, an existing row that
   * clashes with the new one on a unique constraint is deleted first. If that row had already been
   * marked drained, the new row still starts at Drained = 0 and shows up in selectUndrained again.
   */
  public fun insert(
    id: String,
    action: String,
    ticketId: String?,
    ticketNo: String?,
    lineItemId: String?,
    productId: String?,
    productName: String?,
    quantity: String?,
    unitPrice: String?,
    amount: String?,
    reason: String?,
    cashierId: String,
    cashierName: String?,
    supervisorId: String?,
    supervisorName: String?,
    tillId: String,
    deviceId: String?,
    storeId: String?,
    durationSeconds: Long?,
    ts: String,
    reasonCode: String?,
    witnessId: String?,
    witnessName: String?,
  ): QueryResult<Long> {
    // The insert names 24 columns but has only 23 placeholders, because Drained is the literal 0.
    // That is why the bind indexes stop matching column positions after LogTs.
    val result = driver.execute(-1562860339, """
        |INSERT OR REPLACE INTO CancellationLogMirror(
        |    CancellationLogId, Action, TicketId, TicketNo, LineItemId, ProductId, ProductName,
        |    Quantity, UnitPrice, Amount, Reason, CashierId, CashierName, SupervisorId, SupervisorName,
        |    SalesTillId, DeviceId, StoreId, DurationSeconds, LogTs, Drained, ReasonCode, WitnessId, WitnessName
        |) VALUES (
        |    ?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?, ?, 0, ?, ?, ?
        |)
        """.trimMargin(), 23) {
          // Bind indexes are zero-based placeholder positions, not column positions in the insert
          // list.
          bindString(0, id)
          bindString(1, action)
          bindString(2, ticketId)
          bindString(3, ticketNo)
          bindString(4, lineItemId)
          bindString(5, productId)
          bindString(6, productName)
          bindString(7, quantity)
          bindString(8, unitPrice)
          bindString(9, amount)
          bindString(10, reason)
          bindString(11, cashierId)
          bindString(12, cashierName)
          bindString(13, supervisorId)
          bindString(14, supervisorName)
          bindString(15, tillId)
          bindString(16, deviceId)
          bindString(17, storeId)
          // Binds DurationSeconds as a long. A null value binds SQL NULL, matching the nullable
          // Long read back at cursor index 18.
          bindLong(18, durationSeconds)
          bindString(19, ts)
          // Index 20 is the first placeholder after the literal 0, so ReasonCode binds here
          // although it is column 21 of the insert list. A column added before Drained would shift
          // every index from this point on.
          bindString(20, reasonCode)
          bindString(21, witnessId)
          bindString(22, witnessName)
        }
    // Emitting the table name wakes every query listening under CancellationLogMirror. That covers
    // all four inner query classes and both queries built with the Query factory.
    notifyQueries(-1562860339) { emit ->
      emit("CancellationLogMirror")
    }
    return result
  }

  /**
   * Sets Drained to 1 for one id. An id with no row changes nothing, and the listeners are still
   * notified.
   */
  public fun markDrained(id: String): QueryResult<Long> {
    val result = driver.execute(-463867018, """
        |UPDATE CancellationLogMirror SET Drained = 1 WHERE CancellationLogId = ?
        """.trimMargin(), 1) {
          bindString(0, id)
        }
    // The notification is sent whatever the row count, so live selectUndrained and countUndrained
    // queries re-run and drop the row just marked.
    notifyQueries(-463867018) { emit ->
      emit("CancellationLogMirror")
    }
    return result
  }

  /**
   * Removes the row outright, whatever its Drained value. The SQL itself does not require the row
   * to have been marked drained first.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(-1192869839, """DELETE FROM CancellationLogMirror WHERE CancellationLogId = ?""",
        1) {
          bindString(0, id)
        }
    // Notifies listeners even when no row matched the id.
    notifyQueries(-1192869839) { emit ->
      emit("CancellationLogMirror")
    }
    return result
  }

  /**
   * Query behind selectById. It keeps the bound id and runs the full 24-column SELECT on each
   * execution, so a re-run after a notification reads fresh values.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed on the table name, the same key the writes emit. That shared key is what
     * ties a live query to insert, markDrained and deleteById.
     */
    public override fun addListener(listener: Listener) {
      driver.addListener("CancellationLogMirror", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("CancellationLogMirror", listener = listener)
    }

    /**
     * The column order in this SELECT is the order in which the selectById mapper reads by index.
     * Any reorder here must be mirrored there.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-318447870, """
    |SELECT CancellationLogMirror.CancellationLogId, CancellationLogMirror.Action, CancellationLogMirror.TicketId, CancellationLogMirror.TicketNo, CancellationLogMirror.LineItemId, CancellationLogMirror.ProductId, CancellationLogMirror.ProductName, CancellationLogMirror.Quantity, CancellationLogMirror.UnitPrice, CancellationLogMirror.Amount, CancellationLogMirror.Reason, CancellationLogMirror.CashierId, CancellationLogMirror.CashierName, CancellationLogMirror.SupervisorId, CancellationLogMirror.SupervisorName, CancellationLogMirror.SalesTillId, CancellationLogMirror.DeviceId, CancellationLogMirror.StoreId, CancellationLogMirror.DurationSeconds, CancellationLogMirror.LogTs, CancellationLogMirror.Drained, CancellationLogMirror.ReasonCode, CancellationLogMirror.WitnessId, CancellationLogMirror.WitnessName FROM CancellationLogMirror WHERE CancellationLogId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * Label shown when the query is printed, naming its .sq file and query.
     */
    public override fun toString(): String = "CancellationLogMirror.sq:selectById"
  }

  /**
   * Query behind selectUndrained, holding the value bound into LIMIT ? on each run.
   */
  private inner class SelectUndrainedQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("CancellationLogMirror", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("CancellationLogMirror", listener = listener)
    }

    /**
     * Drained = 0 is filtered before ordering by LogTs and applying the limit, so drained rows
     * never use up part of the limit.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1572071086, """
    |SELECT CancellationLogMirror.CancellationLogId, CancellationLogMirror.Action, CancellationLogMirror.TicketId, CancellationLogMirror.TicketNo, CancellationLogMirror.LineItemId, CancellationLogMirror.ProductId, CancellationLogMirror.ProductName, CancellationLogMirror.Quantity, CancellationLogMirror.UnitPrice, CancellationLogMirror.Amount, CancellationLogMirror.Reason, CancellationLogMirror.CashierId, CancellationLogMirror.CashierName, CancellationLogMirror.SupervisorId, CancellationLogMirror.SupervisorName, CancellationLogMirror.SalesTillId, CancellationLogMirror.DeviceId, CancellationLogMirror.StoreId, CancellationLogMirror.DurationSeconds, CancellationLogMirror.LogTs, CancellationLogMirror.Drained, CancellationLogMirror.ReasonCode, CancellationLogMirror.WitnessId, CancellationLogMirror.WitnessName FROM CancellationLogMirror WHERE Drained = 0 ORDER BY LogTs LIMIT ?
    """.trimMargin(), mapper, 1) {
      // A limit of 0 returns no rows. SQLite treats a negative LIMIT as no limit, so -1 returns
      // every undrained row.
      bindLong(0, limit)
    }

    public override fun toString(): String = "CancellationLogMirror.sq:selectUndrained"
  }

  /**
   * Query behind selectByTill, holding the till id bound on each run.
   */
  private inner class SelectByTillQuery<out T : Any>(
    public val tillId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("CancellationLogMirror", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("CancellationLogMirror", listener = listener)
    }

    /**
     * There is no Drained filter, so both drained and undrained rows of the till come back.
     */
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1085389092, """
    |SELECT CancellationLogMirror.CancellationLogId, CancellationLogMirror.Action, CancellationLogMirror.TicketId, CancellationLogMirror.TicketNo, CancellationLogMirror.LineItemId, CancellationLogMirror.ProductId, CancellationLogMirror.ProductName, CancellationLogMirror.Quantity, CancellationLogMirror.UnitPrice, CancellationLogMirror.Amount, CancellationLogMirror.Reason, CancellationLogMirror.CashierId, CancellationLogMirror.CashierName, CancellationLogMirror.SupervisorId, CancellationLogMirror.SupervisorName, CancellationLogMirror.SalesTillId, CancellationLogMirror.DeviceId, CancellationLogMirror.StoreId, CancellationLogMirror.DurationSeconds, CancellationLogMirror.LogTs, CancellationLogMirror.Drained, CancellationLogMirror.ReasonCode, CancellationLogMirror.WitnessId, CancellationLogMirror.WitnessName FROM CancellationLogMirror WHERE SalesTillId = ? ORDER BY LogTs
    """.trimMargin(), mapper, 1) {
      bindString(0, tillId)
    }

    public override fun toString(): String = "CancellationLogMirror.sq:selectByTill"
  }

  /**
   * Query behind selectLineCancelsForTicket. Its SQL text changes with whether ticketId is null
   * when execute runs.
   */
  private inner class SelectLineCancelsForTicketQuery<out T : Any>(
    public val ticketId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    public override fun addListener(listener: Listener) {
      driver.addListener("CancellationLogMirror", listener = listener)
    }

    public override fun removeListener(listener: Listener) {
      driver.removeListener("CancellationLogMirror", listener = listener)
    }

    // A null ticket id needs "IS" to match rows; the SQL varies, so no cached statement identifier.
    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT CancellationLogMirror.CancellationLogId, CancellationLogMirror.Action, CancellationLogMirror.TicketId, CancellationLogMirror.TicketNo, CancellationLogMirror.LineItemId, CancellationLogMirror.ProductId, CancellationLogMirror.ProductName, CancellationLogMirror.Quantity, CancellationLogMirror.UnitPrice, CancellationLogMirror.Amount, CancellationLogMirror.Reason, CancellationLogMirror.CashierId, CancellationLogMirror.CashierName, CancellationLogMirror.SupervisorId, CancellationLogMirror.SupervisorName, CancellationLogMirror.SalesTillId, CancellationLogMirror.DeviceId, CancellationLogMirror.StoreId, CancellationLogMirror.DurationSeconds, CancellationLogMirror.LogTs, CancellationLogMirror.Drained, CancellationLogMirror.ReasonCode, CancellationLogMirror.WitnessId, CancellationLogMirror.WitnessName FROM CancellationLogMirror
    |WHERE TicketId ${ if (ticketId == null) "IS" else "=" } ? AND Action IN ('CancelItem', 'ReduceQuantity')
    |ORDER BY LogTs
    """.trimMargin(), mapper, 1) {
      // Binds the id or SQL NULL. With IS, a null binding matches TicketId values that are NULL,
      // whereas = with NULL would match no row at all.
      bindString(0, ticketId)
    }

    /**
     * Label used when the query is printed, naming its .sq file and query.
     */
    public override fun toString(): String = "CancellationLogMirror.sq:selectLineCancelsForTicket"
  }
}
