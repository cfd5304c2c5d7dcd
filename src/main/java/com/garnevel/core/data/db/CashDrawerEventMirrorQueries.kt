/*
 * Provides typed SQL reads and writes for a local table of cash drawer event rows, each row
 * carrying 22 columns. The six select methods each wrap a private Query subclass that binds its
 * parameters, runs a fixed SELECT, and maps every cursor row through either a caller-supplied
 * mapper or the CashDrawerEventMirror constructor. The two writes, save and markUploaded, work
 * together with selectPending as an upload cycle. save stores a row with UploadedRevision forced
 * to 0. selectPending returns rows whose Revision is ahead of UploadedRevision, and markUploaded
 * raises UploadedRevision once a revision has been sent. Both writes notify the table name that
 * every query listens on, so live queries re-run after any change.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Transactions come from TransacterImpl over the same driver that the queries use, so calls made
 * inside a transaction share one connection and its notification batching.
 */
public class CashDrawerEventMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The cursor indices 0 to 21 follow the column order of the SELECT in SelectAllQuery, so
   * reordering either side silently shifts values between parameters. Each column read with !!
   * throws NullPointerException if the stored value is NULL, so those columns must never be
   * written as NULL. The nullable ones are indices 6, 9, 10, 13 to 16, 18 and 20.
   */
  public fun <T : Any> selectAll(accountNo: String, mapper: (
    cashDrawerEventId: String,
    accountNo: String,
    storeId: String,
    deviceId: String,
    salesTillId: String,
    cashierId: String,
    approvedById: String?,
    trigger: String,
    operationId: String,
    reasonCode: String?,
    note: String?,
    requestedAt: String,
    hardwareTarget: String,
    commandAcceptedAt: String?,
    openedAt: String?,
    closedAt: String?,
    closureConfirmation: String?,
    outcome: String,
    error: String?,
    revision: Long,
    commandOutcome: String?,
    uploadedRevision: Long,
  ) -> T): Query<T> = SelectAllQuery(accountNo) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getLong(21)!!
    )
  }

  /**
   * Convenience overload that passes the CashDrawerEventMirror constructor as the mapper, so the
   * parameter order of that constructor must match the 22-argument mapper signature exactly.
   */
  public fun selectAll(accountNo: String): Query<CashDrawerEventMirror> = selectAll(accountNo,
      ::CashDrawerEventMirror)

  /**
   * Returns only rows for one account and device whose Outcome is one of the four listed strings.
   * Any other Outcome value, including a differently cased spelling, drops the row from this
   * result.
   */
  public fun <T : Any> selectUnresolved(
    accountNo: String,
    deviceId: String,
    mapper: (
      cashDrawerEventId: String,
      accountNo: String,
      storeId: String,
      deviceId: String,
      salesTillId: String,
      cashierId: String,
      approvedById: String?,
      trigger: String,
      operationId: String,
      reasonCode: String?,
      note: String?,
      requestedAt: String,
      hardwareTarget: String,
      commandAcceptedAt: String?,
      openedAt: String?,
      closedAt: String?,
      closureConfirmation: String?,
      outcome: String,
      error: String?,
      revision: Long,
      commandOutcome: String?,
      uploadedRevision: Long,
    ) -> T,
  ): Query<T> = SelectUnresolvedQuery(accountNo, deviceId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getLong(21)!!
    )
  }

  /**
   * Same as the generic selectUnresolved, mapped to CashDrawerEventMirror rows.
   */
  public fun selectUnresolved(accountNo: String, deviceId: String): Query<CashDrawerEventMirror> =
      selectUnresolved(accountNo, deviceId, ::CashDrawerEventMirror)

  /**
   * Filters by account and sales till but not by device, so events from several devices on the
   * same till are returned together, ordered by RequestedAt.
   */
  public fun <T : Any> selectForTill(
    accountNo: String,
    salesTillId: String,
    mapper: (
      cashDrawerEventId: String,
      accountNo: String,
      storeId: String,
      deviceId: String,
      salesTillId: String,
      cashierId: String,
      approvedById: String?,
      trigger: String,
      operationId: String,
      reasonCode: String?,
      note: String?,
      requestedAt: String,
      hardwareTarget: String,
      commandAcceptedAt: String?,
      openedAt: String?,
      closedAt: String?,
      closureConfirmation: String?,
      outcome: String,
      error: String?,
      revision: Long,
      commandOutcome: String?,
      uploadedRevision: Long,
    ) -> T,
  ): Query<T> = SelectForTillQuery(accountNo, salesTillId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getLong(21)!!
    )
  }

  /**
   * Same as the generic selectForTill, mapped to CashDrawerEventMirror rows.
   */
  public fun selectForTill(accountNo: String, salesTillId: String): Query<CashDrawerEventMirror> =
      selectForTill(accountNo, salesTillId, ::CashDrawerEventMirror)

  /**
   * Looks up the event for one operation within an account. The SQL has LIMIT 1 and no ORDER BY,
   * so if several rows share the OperationId, which one comes back is not defined.
   */
  public fun <T : Any> selectOperation(
    accountNo: String,
    operationId: String,
    mapper: (
      cashDrawerEventId: String,
      accountNo: String,
      storeId: String,
      deviceId: String,
      salesTillId: String,
      cashierId: String,
      approvedById: String?,
      trigger: String,
      operationId: String,
      reasonCode: String?,
      note: String?,
      requestedAt: String,
      hardwareTarget: String,
      commandAcceptedAt: String?,
      openedAt: String?,
      closedAt: String?,
      closureConfirmation: String?,
      outcome: String,
      error: String?,
      revision: Long,
      commandOutcome: String?,
      uploadedRevision: Long,
    ) -> T,
  ): Query<T> = SelectOperationQuery(accountNo, operationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getLong(21)!!
    )
  }

  /**
   * Same as the generic selectOperation, mapped to CashDrawerEventMirror rows.
   */
  public fun selectOperation(accountNo: String, operationId: String): Query<CashDrawerEventMirror> =
      selectOperation(accountNo, operationId, ::CashDrawerEventMirror)

  /**
   * Returns rows still waiting to be uploaded. For example, with Revision 4 and UploadedRevision 2
   * the row is returned; after markUploaded(4, id) it is no longer returned.
   */
  public fun <T : Any> selectPending(accountNo: String, mapper: (
    cashDrawerEventId: String,
    accountNo: String,
    storeId: String,
    deviceId: String,
    salesTillId: String,
    cashierId: String,
    approvedById: String?,
    trigger: String,
    operationId: String,
    reasonCode: String?,
    note: String?,
    requestedAt: String,
    hardwareTarget: String,
    commandAcceptedAt: String?,
    openedAt: String?,
    closedAt: String?,
    closureConfirmation: String?,
    outcome: String,
    error: String?,
    revision: Long,
    commandOutcome: String?,
    uploadedRevision: Long,
  ) -> T): Query<T> = SelectPendingQuery(accountNo) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getLong(21)!!
    )
  }

  /**
   * Same as the generic selectPending, mapped to CashDrawerEventMirror rows.
   */
  public fun selectPending(accountNo: String): Query<CashDrawerEventMirror> =
      selectPending(accountNo, ::CashDrawerEventMirror)

  /**
   * Looks up by event id alone, with no AccountNo filter, unlike the other reads.
   */
  public fun <T : Any> selectId(cashDrawerEventId: String, mapper: (
    cashDrawerEventId: String,
    accountNo: String,
    storeId: String,
    deviceId: String,
    salesTillId: String,
    cashierId: String,
    approvedById: String?,
    trigger: String,
    operationId: String,
    reasonCode: String?,
    note: String?,
    requestedAt: String,
    hardwareTarget: String,
    commandAcceptedAt: String?,
    openedAt: String?,
    closedAt: String?,
    closureConfirmation: String?,
    outcome: String,
    error: String?,
    revision: Long,
    commandOutcome: String?,
    uploadedRevision: Long,
  ) -> T): Query<T> = SelectIdQuery(cashDrawerEventId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)!!,
      cursor.getString(18),
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getLong(21)!!
    )
  }

  /**
   * Same as the generic selectId, mapped to CashDrawerEventMirror rows.
   */
  public fun selectId(cashDrawerEventId: String): Query<CashDrawerEventMirror> =
      selectId(cashDrawerEventId, ::CashDrawerEventMirror)

  /**
   * Writes the full row in one statement. There is no UploadedRevision parameter because the SQL
   * always stores 0, so every save makes the row pending again whenever its revision is above 0.
   * For example, a row with Revision 3 that was marked uploaded at 3 drops back to
   * UploadedRevision 0 when saved again and reappears in selectPending.
   */
  public fun save(
    cashDrawerEventId: String,
    accountNo: String,
    storeId: String,
    deviceId: String,
    salesTillId: String,
    cashierId: String,
    approvedById: String?,
    trigger: String,
    operationId: String,
    reasonCode: String?,
    note: String?,
    requestedAt: String,
    hardwareTarget: String,
    commandAcceptedAt: String?,
    openedAt: String?,
    closedAt: String?,
    closureConfirmation: String?,
    outcome: String,
    error: String?,
    revision: Long,
    commandOutcome: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE deletes any existing row that conflicts on a uniqueness constraint before
    // inserting, so an earlier UploadedRevision is never carried over. The 21 in the call is the
    // count of ? placeholders, one fewer than the column list because of the literal 0.
    val result = driver.execute(1058361222,
        """INSERT OR REPLACE INTO CashDrawerEventMirror (CashDrawerEventId, AccountNo, StoreId, DeviceId, SalesTillId, CashierId, ApprovedById, Trigger, OperationId, ReasonCode, Note, RequestedAt, HardwareTarget, CommandAcceptedAt, OpenedAt, ClosedAt, ClosureConfirmation, Outcome, Error, Revision, CommandOutcome, UploadedRevision) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)""",
        21) {
          // Bind positions are zero-based and must follow the column list of the INSERT in order.
          bindString(0, cashDrawerEventId)
          bindString(1, accountNo)
          bindString(2, storeId)
          bindString(3, deviceId)
          bindString(4, salesTillId)
          bindString(5, cashierId)
          // The nullable values are passed straight through, so a null argument is stored as SQL
          // NULL in that column.
          bindString(6, approvedById)
          bindString(7, trigger)
          bindString(8, operationId)
          bindString(9, reasonCode)
          bindString(10, note)
          bindString(11, requestedAt)
          bindString(12, hardwareTarget)
          bindString(13, commandAcceptedAt)
          bindString(14, openedAt)
          bindString(15, closedAt)
          bindString(16, closureConfirmation)
          bindString(17, outcome)
          bindString(18, error)
          // Revision is the only value bound as a number in this statement; it is what
          // selectPending compares against UploadedRevision.
          bindLong(19, revision)
          bindString(20, commandOutcome)
        }
    // The emitted table name must equal the name each query passes to driver.addListener;
    // otherwise live queries would not refresh after a save.
    notifyQueries(1058361222) { emit ->
      emit("CashDrawerEventMirror")
    }
    // The QueryResult value is whatever the driver reports for the statement, usually the affected
    // row count.
    return result
  }

  /**
   * Advances the uploaded marker for one event, for use after a revision has been sent. An unknown
   * cashDrawerEventId updates nothing and still notifies listeners.
   */
  public fun markUploaded(uploadedRevision: Long?, cashDrawerEventId: String): QueryResult<Long> {
    // max() keeps the marker from moving backwards when uploads finish out of order. With 5 stored
    // and 3 passed, the column stays 5; with 5 stored and 7 passed, it becomes 7.
    val result = driver.execute(-276405930,
        """UPDATE CashDrawerEventMirror SET UploadedRevision = max(UploadedRevision, ?) WHERE CashDrawerEventId = ?""",
        2) {
          // Bound with bindLong because the parameter is nullable; the value passed becomes the
          // second argument of max in the SQL.
          bindLong(0, uploadedRevision)
          bindString(1, cashDrawerEventId)
        }
    // Notifies the same table key as save, so a pending-list query drops rows as soon as they are
    // marked.
    notifyQueries(-276405930) { emit ->
      emit("CashDrawerEventMirror")
    }
    return result
  }

  /**
   * Backs selectAll. Its execute method re-runs the SELECT with the stored accountNo each time the
   * query is collected or refreshed.
   */
  private inner class SelectAllQuery<out T : Any>(
    public val accountNo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name only, so any write that emits this table refreshes every
     * query registered here, whatever its parameters.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CashDrawerEventMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CashDrawerEventMirror", listener = listener)
    }

    /**
     * Returns all rows for the account ordered by RequestedAt. The column is text, so the order is
     * by string comparison of the stored values.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(767339164,
        """SELECT CashDrawerEventMirror.CashDrawerEventId, CashDrawerEventMirror.AccountNo, CashDrawerEventMirror.StoreId, CashDrawerEventMirror.DeviceId, CashDrawerEventMirror.SalesTillId, CashDrawerEventMirror.CashierId, CashDrawerEventMirror.ApprovedById, CashDrawerEventMirror.Trigger, CashDrawerEventMirror.OperationId, CashDrawerEventMirror.ReasonCode, CashDrawerEventMirror.Note, CashDrawerEventMirror.RequestedAt, CashDrawerEventMirror.HardwareTarget, CashDrawerEventMirror.CommandAcceptedAt, CashDrawerEventMirror.OpenedAt, CashDrawerEventMirror.ClosedAt, CashDrawerEventMirror.ClosureConfirmation, CashDrawerEventMirror.Outcome, CashDrawerEventMirror.Error, CashDrawerEventMirror.Revision, CashDrawerEventMirror.CommandOutcome, CashDrawerEventMirror.UploadedRevision FROM CashDrawerEventMirror WHERE AccountNo = ? ORDER BY RequestedAt""",
        mapper, 1) {
      // The single placeholder, at index 0, takes the account number captured when the query was
      // created.
      bindString(0, accountNo)
    }

    override fun toString(): String = "CashDrawerEventMirror.sq:selectAll"
  }

  /**
   * Backs selectUnresolved. It captures both filter values so that a refresh re-runs with the same
   * account and device.
   */
  private inner class SelectUnresolvedQuery<out T : Any>(
    public val accountNo: String,
    public val deviceId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CashDrawerEventMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CashDrawerEventMirror", listener = listener)
    }

    /**
     * trimMargin strips the leading whitespace and the pipe characters from the continuation
     * lines, turning the literal into plain multi-line SQL. The outcome list is fixed in the SQL
     * rather than bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1387655222,
        """SELECT CashDrawerEventMirror.CashDrawerEventId, CashDrawerEventMirror.AccountNo, CashDrawerEventMirror.StoreId, CashDrawerEventMirror.DeviceId, CashDrawerEventMirror.SalesTillId, CashDrawerEventMirror.CashierId, CashDrawerEventMirror.ApprovedById, CashDrawerEventMirror.Trigger, CashDrawerEventMirror.OperationId, CashDrawerEventMirror.ReasonCode, CashDrawerEventMirror.Note, CashDrawerEventMirror.RequestedAt, CashDrawerEventMirror.HardwareTarget, CashDrawerEventMirror.CommandAcceptedAt, CashDrawerEventMirror.OpenedAt, CashDrawerEventMirror.ClosedAt, CashDrawerEventMirror.ClosureConfirmation, CashDrawerEventMirror.Outcome, CashDrawerEventMirror.Error, CashDrawerEventMirror.Revision, CashDrawerEventMirror.CommandOutcome, CashDrawerEventMirror.UploadedRevision FROM CashDrawerEventMirror
        |WHERE AccountNo = ? AND DeviceId = ? AND Outcome IN ('Requested', 'Accepted', 'Indeterminate', 'Failed')
        |ORDER BY RequestedAt""".trimMargin(), mapper, 2) {
      bindString(0, accountNo)
      bindString(1, deviceId)
    }

    override fun toString(): String = "CashDrawerEventMirror.sq:selectUnresolved"
  }

  /**
   * Backs selectForTill. Listener handling is identical to the other query classes.
   */
  private inner class SelectForTillQuery<out T : Any>(
    public val accountNo: String,
    public val salesTillId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CashDrawerEventMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CashDrawerEventMirror", listener = listener)
    }

    /**
     * The till filter is combined with AccountNo, so the same till id under another account is not
     * returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1644692121,
        """SELECT CashDrawerEventMirror.CashDrawerEventId, CashDrawerEventMirror.AccountNo, CashDrawerEventMirror.StoreId, CashDrawerEventMirror.DeviceId, CashDrawerEventMirror.SalesTillId, CashDrawerEventMirror.CashierId, CashDrawerEventMirror.ApprovedById, CashDrawerEventMirror.Trigger, CashDrawerEventMirror.OperationId, CashDrawerEventMirror.ReasonCode, CashDrawerEventMirror.Note, CashDrawerEventMirror.RequestedAt, CashDrawerEventMirror.HardwareTarget, CashDrawerEventMirror.CommandAcceptedAt, CashDrawerEventMirror.OpenedAt, CashDrawerEventMirror.ClosedAt, CashDrawerEventMirror.ClosureConfirmation, CashDrawerEventMirror.Outcome, CashDrawerEventMirror.Error, CashDrawerEventMirror.Revision, CashDrawerEventMirror.CommandOutcome, CashDrawerEventMirror.UploadedRevision FROM CashDrawerEventMirror WHERE AccountNo = ? AND SalesTillId = ? ORDER BY RequestedAt""",
        mapper, 2) {
      bindString(0, accountNo)
      bindString(1, salesTillId)
    }

    override fun toString(): String = "CashDrawerEventMirror.sq:selectForTill"
  }

  /**
   * Backs selectOperation. Callers typically read it with a single-result accessor, since at most
   * one row is produced.
   */
  private inner class SelectOperationQuery<out T : Any>(
    public val accountNo: String,
    public val operationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CashDrawerEventMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CashDrawerEventMirror", listener = listener)
    }

    /**
     * LIMIT 1 caps the result at one row. A missing operation yields zero rows rather than an
     * error.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(560864802,
        """SELECT CashDrawerEventMirror.CashDrawerEventId, CashDrawerEventMirror.AccountNo, CashDrawerEventMirror.StoreId, CashDrawerEventMirror.DeviceId, CashDrawerEventMirror.SalesTillId, CashDrawerEventMirror.CashierId, CashDrawerEventMirror.ApprovedById, CashDrawerEventMirror.Trigger, CashDrawerEventMirror.OperationId, CashDrawerEventMirror.ReasonCode, CashDrawerEventMirror.Note, CashDrawerEventMirror.RequestedAt, CashDrawerEventMirror.HardwareTarget, CashDrawerEventMirror.CommandAcceptedAt, CashDrawerEventMirror.OpenedAt, CashDrawerEventMirror.ClosedAt, CashDrawerEventMirror.ClosureConfirmation, CashDrawerEventMirror.Outcome, CashDrawerEventMirror.Error, CashDrawerEventMirror.Revision, CashDrawerEventMirror.CommandOutcome, CashDrawerEventMirror.UploadedRevision FROM CashDrawerEventMirror WHERE AccountNo = ? AND OperationId = ? LIMIT 1""",
        mapper, 2) {
      bindString(0, accountNo)
      bindString(1, operationId)
    }

    override fun toString(): String = "CashDrawerEventMirror.sq:selectOperation"
  }

  /**
   * Backs selectPending. It re-runs whenever save or markUploaded emits the table, so observers
   * see the pending set shrink and grow live.
   */
  private inner class SelectPendingQuery<out T : Any>(
    public val accountNo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CashDrawerEventMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CashDrawerEventMirror", listener = listener)
    }

    /**
     * The comparison Revision > UploadedRevision is done in SQL per row. A save always resets
     * UploadedRevision to 0, so any stored Revision above 0 is pending right after a save.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1640285458,
        """SELECT CashDrawerEventMirror.CashDrawerEventId, CashDrawerEventMirror.AccountNo, CashDrawerEventMirror.StoreId, CashDrawerEventMirror.DeviceId, CashDrawerEventMirror.SalesTillId, CashDrawerEventMirror.CashierId, CashDrawerEventMirror.ApprovedById, CashDrawerEventMirror.Trigger, CashDrawerEventMirror.OperationId, CashDrawerEventMirror.ReasonCode, CashDrawerEventMirror.Note, CashDrawerEventMirror.RequestedAt, CashDrawerEventMirror.HardwareTarget, CashDrawerEventMirror.CommandAcceptedAt, CashDrawerEventMirror.OpenedAt, CashDrawerEventMirror.ClosedAt, CashDrawerEventMirror.ClosureConfirmation, CashDrawerEventMirror.Outcome, CashDrawerEventMirror.Error, CashDrawerEventMirror.Revision, CashDrawerEventMirror.CommandOutcome, CashDrawerEventMirror.UploadedRevision FROM CashDrawerEventMirror WHERE AccountNo = ? AND Revision > UploadedRevision ORDER BY RequestedAt""",
        mapper, 1) {
      bindString(0, accountNo)
    }

    override fun toString(): String = "CashDrawerEventMirror.sq:selectPending"
  }

  /**
   * Backs selectId, the only query keyed purely by event id.
   */
  private inner class SelectIdQuery<out T : Any>(
    public val cashDrawerEventId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CashDrawerEventMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CashDrawerEventMirror", listener = listener)
    }

    /**
     * There is no ORDER BY or LIMIT, so several rows would be returned if the id were not unique
     * in the table.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-806530880,
        """SELECT CashDrawerEventMirror.CashDrawerEventId, CashDrawerEventMirror.AccountNo, CashDrawerEventMirror.StoreId, CashDrawerEventMirror.DeviceId, CashDrawerEventMirror.SalesTillId, CashDrawerEventMirror.CashierId, CashDrawerEventMirror.ApprovedById, CashDrawerEventMirror.Trigger, CashDrawerEventMirror.OperationId, CashDrawerEventMirror.ReasonCode, CashDrawerEventMirror.Note, CashDrawerEventMirror.RequestedAt, CashDrawerEventMirror.HardwareTarget, CashDrawerEventMirror.CommandAcceptedAt, CashDrawerEventMirror.OpenedAt, CashDrawerEventMirror.ClosedAt, CashDrawerEventMirror.ClosureConfirmation, CashDrawerEventMirror.Outcome, CashDrawerEventMirror.Error, CashDrawerEventMirror.Revision, CashDrawerEventMirror.CommandOutcome, CashDrawerEventMirror.UploadedRevision FROM CashDrawerEventMirror WHERE CashDrawerEventId = ?""",
        mapper, 1) {
      bindString(0, cashDrawerEventId)
    }

    /**
     * The label names the source .sq file and the query, which is the text shown when the query is
     * logged or printed.
     */
    override fun toString(): String = "CashDrawerEventMirror.sq:selectId"
  }
}
