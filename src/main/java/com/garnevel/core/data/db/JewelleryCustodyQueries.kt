/*
 * Reads and writes two SQLite tables through a SQLDelight driver: trade-in allocation rows and a
 * mirror of piece leases. Each select comes as a pair. One overload takes a mapper that receives
 * the columns in fixed cursor order, and the other passes that mapper a constructor for the row
 * data class. The result is a Query that runs only when executed and re-runs when its table is
 * notified. Writes go through driver.execute and then notifyQueries with the table name, which
 * reaches the listeners registered by the inner query classes. A lease row moves from live
 * (ReleasedAt NULL) to released through releaseLease, then to acknowledged through markLeaseAcked,
 * and the lease selects split rows along those stages.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Transaction support and notifyQueries come from TransacterImpl. Every statement and query here
 * runs on the driver passed in. Callers wrap several writes in transaction to make them atomic,
 * and listener notifications are then held until the outer transaction ends.
 */
public class JewelleryCustodyQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indices 0 to 21 must match the SELECT column order in SelectAllocationByIdQuery.
   * Columns read with !! are treated as NOT NULL, so a NULL stored there throws
   * NullPointerException when the row is mapped, not when the SQL runs. Seq and Version are the
   * only columns read as Long; every other column arrives as text.
   */
  public fun <T : Any> selectAllocationById(id: String, mapper: (
      allocationId: String,
      goldBuyBackId: String,
      buyBackNo: String,
      draftId: String?,
      customerId: String?,
      ownerCashierId: String?,
      ownerCashierName: String?,
      terminalId: String?,
      value: String,
      netWeightGrams: String,
      applied: String,
      payout: String,
      payoutMethod: String?,
      payoutReference: String?,
      retained: String,
      state: String,
      operationId: String?,
      ticketId: String?,
      seq: Long,
      version: Long,
      note: String?,
      updatedAt: String,
  ) -> T): Query<T> = SelectAllocationByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!
    )
  }

  /**
   * The row is built positionally. Swapping two adjacent String arguments here would still compile
   * but would silently put values into the wrong TradeInAllocation fields, so the order must track
   * the constructor exactly.
   */
  public fun selectAllocationById(id: String): Query<TradeInAllocation> = selectAllocationById(id, {
      allocationId, goldBuyBackId, buyBackNo, draftId, customerId, ownerCashierId, ownerCashierName, terminalId, value_, netWeightGrams, applied, payout, payoutMethod, payoutReference, retained, state, operationId, ticketId, seq, version, note, updatedAt ->
    TradeInAllocation(
      allocationId,
      goldBuyBackId,
      buyBackNo,
      draftId,
      customerId,
      ownerCashierId,
      ownerCashierName,
      terminalId,
      value_,
      netWeightGrams,
      applied,
      payout,
      payoutMethod,
      payoutReference,
      retained,
      state,
      operationId,
      ticketId,
      seq,
      version,
      note,
      updatedAt
    )
  })

  /**
   * The column mapping is identical to selectAllocationById, but rows are filtered by
   * GoldBuyBackId. Nothing here limits the result to one row, so the caller chooses between
   * executeAsList and a single-row read.
   */
  public fun <T : Any> selectAllocationByBuyBack(goldBuyBackId: String, mapper: (
      allocationId: String,
      goldBuyBackId: String,
      buyBackNo: String,
      draftId: String?,
      customerId: String?,
      ownerCashierId: String?,
      ownerCashierName: String?,
      terminalId: String?,
      value: String,
      netWeightGrams: String,
      applied: String,
      payout: String,
      payoutMethod: String?,
      payoutReference: String?,
      retained: String,
      state: String,
      operationId: String?,
      ticketId: String?,
      seq: Long,
      version: Long,
      note: String?,
      updatedAt: String,
  ) -> T): Query<T> = SelectAllocationByBuyBackQuery(goldBuyBackId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!
    )
  }

  public fun selectAllocationByBuyBack(goldBuyBackId: String): Query<TradeInAllocation> =
      selectAllocationByBuyBack(goldBuyBackId, {
      // The trailing underscore in goldBuyBackId_ keeps the lambda parameter from shadowing the
      // function's goldBuyBackId argument. The value stored in the result is the row's own column,
      // not the filter argument.
      allocationId, goldBuyBackId_, buyBackNo, draftId, customerId, ownerCashierId, ownerCashierName, terminalId, value_, netWeightGrams, applied, payout, payoutMethod, payoutReference, retained, state, operationId, ticketId, seq, version, note, updatedAt ->
    TradeInAllocation(
      allocationId,
      goldBuyBackId_,
      buyBackNo,
      draftId,
      customerId,
      ownerCashierId,
      ownerCashierName,
      terminalId,
      value_,
      netWeightGrams,
      applied,
      payout,
      payoutMethod,
      payoutReference,
      retained,
      state,
      operationId,
      ticketId,
      seq,
      version,
      note,
      updatedAt
    )
  })

  /**
   * draftId may be null to fetch allocations that belong to no draft. Only rows whose State is
   * Bound or Held come back. They are ordered by Seq first, and UpdatedAt breaks ties, so two rows
   * with Seq 3 appear oldest-updated first.
   */
  public fun <T : Any> selectAllocationsForDraft(draftId: String?, mapper: (
      allocationId: String,
      goldBuyBackId: String,
      buyBackNo: String,
      draftId: String?,
      customerId: String?,
      ownerCashierId: String?,
      ownerCashierName: String?,
      terminalId: String?,
      value: String,
      netWeightGrams: String,
      applied: String,
      payout: String,
      payoutMethod: String?,
      payoutReference: String?,
      retained: String,
      state: String,
      operationId: String?,
      ticketId: String?,
      seq: Long,
      version: Long,
      note: String?,
      updatedAt: String,
  ) -> T): Query<T> = SelectAllocationsForDraftQuery(draftId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!
    )
  }

  public fun selectAllocationsForDraft(draftId: String?): Query<TradeInAllocation> =
      selectAllocationsForDraft(draftId, {
      // draftId_ avoids shadowing the function's draftId parameter. For a null filter, every
      // returned row also carries a null draftId_.
      allocationId, goldBuyBackId, buyBackNo, draftId_, customerId, ownerCashierId, ownerCashierName, terminalId, value_, netWeightGrams, applied, payout, payoutMethod, payoutReference, retained, state, operationId, ticketId, seq, version, note, updatedAt ->
    TradeInAllocation(
      allocationId,
      goldBuyBackId,
      buyBackNo,
      draftId_,
      customerId,
      ownerCashierId,
      ownerCashierName,
      terminalId,
      value_,
      netWeightGrams,
      applied,
      payout,
      payoutMethod,
      payoutReference,
      retained,
      state,
      operationId,
      ticketId,
      seq,
      version,
      note,
      updatedAt
    )
  })

  /**
   * Open means any State other than Accepted, PaidOut or Voided, so a row in any other state value
   * counts as open without a code change. Rows come oldest UpdatedAt first. With no parameters,
   * the SQL is fixed and built inline with its own identifier instead of a helper class.
   */
  public fun <T : Any> selectOpenAllocations(mapper: (
      allocationId: String,
      goldBuyBackId: String,
      buyBackNo: String,
      draftId: String?,
      customerId: String?,
      ownerCashierId: String?,
      ownerCashierName: String?,
      terminalId: String?,
      value: String,
      netWeightGrams: String,
      applied: String,
      payout: String,
      payoutMethod: String?,
      payoutReference: String?,
      retained: String,
      state: String,
      operationId: String?,
      ticketId: String?,
      seq: Long,
      version: Long,
      note: String?,
      updatedAt: String,
  ) -> T): Query<T> = Query(-872134697, arrayOf("TradeInAllocation"), driver, "JewelleryCustody.sq",
      "selectOpenAllocations",
      "SELECT TradeInAllocation.AllocationId, TradeInAllocation.GoldBuyBackId, TradeInAllocation.BuyBackNo, TradeInAllocation.DraftId, TradeInAllocation.CustomerId, TradeInAllocation.OwnerCashierId, TradeInAllocation.OwnerCashierName, TradeInAllocation.TerminalId, TradeInAllocation.Value, TradeInAllocation.NetWeightGrams, TradeInAllocation.Applied, TradeInAllocation.Payout, TradeInAllocation.PayoutMethod, TradeInAllocation.PayoutReference, TradeInAllocation.Retained, TradeInAllocation.State, TradeInAllocation.OperationId, TradeInAllocation.TicketId, TradeInAllocation.Seq, TradeInAllocation.Version, TradeInAllocation.Note, TradeInAllocation.UpdatedAt FROM TradeInAllocation WHERE State NOT IN ('Accepted', 'PaidOut', 'Voided') ORDER BY UpdatedAt ASC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10)!!,
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!
    )
  }

  public fun selectOpenAllocations(): Query<TradeInAllocation> = selectOpenAllocations({
      allocationId, goldBuyBackId, buyBackNo, draftId, customerId, ownerCashierId, ownerCashierName, terminalId, value_, netWeightGrams, applied, payout, payoutMethod, payoutReference, retained, state, operationId, ticketId, seq, version, note, updatedAt ->
    TradeInAllocation(
      allocationId,
      goldBuyBackId,
      buyBackNo,
      draftId,
      customerId,
      ownerCashierId,
      ownerCashierName,
      terminalId,
      value_,
      netWeightGrams,
      applied,
      payout,
      payoutMethod,
      payoutReference,
      retained,
      state,
      operationId,
      ticketId,
      seq,
      version,
      note,
      updatedAt
    )
  })

  /**
   * A lease is live while ReleasedAt is NULL. ProductId, ReleasedAt and ReleaseReason are the
   * nullable columns. GrantedElapsedMillis and DurationSeconds are read as Long, and the remaining
   * columns are required text.
   */
  public fun <T : Any> selectLiveLeases(mapper: (
      leaseId: String,
      pieceId: String,
      productId: String?,
      grantedAt: String,
      grantedElapsedMillis: Long,
      bootId: String,
      durationSeconds: Long,
      releasedAt: String?,
      releaseReason: String?,
  ) -> T): Query<T> = Query(-396824649, arrayOf("PieceLeaseMirror"), driver, "JewelleryCustody.sq",
      "selectLiveLeases",
      "SELECT PieceLeaseMirror.LeaseId, PieceLeaseMirror.PieceId, PieceLeaseMirror.ProductId, PieceLeaseMirror.GrantedAt, PieceLeaseMirror.GrantedElapsedMillis, PieceLeaseMirror.BootId, PieceLeaseMirror.DurationSeconds, PieceLeaseMirror.ReleasedAt, PieceLeaseMirror.ReleaseReason FROM PieceLeaseMirror WHERE ReleasedAt IS NULL"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8)
    )
  }

  public fun selectLiveLeases(): Query<PieceLeaseMirror> = selectLiveLeases({
      leaseId, pieceId, productId, grantedAt, grantedElapsedMillis, bootId, durationSeconds,
      releasedAt, releaseReason ->
    PieceLeaseMirror(
      leaseId,
      pieceId,
      productId,
      grantedAt,
      grantedElapsedMillis,
      bootId,
      durationSeconds,
      releasedAt,
      releaseReason
    )
  })

  /**
   * A null productId matches leases stored without a ProductId. In either case only unreleased
   * rows are returned, so a product whose lease was released yields an empty result.
   */
  public fun <T : Any> selectLeaseForProduct(productId: String?, mapper: (
      leaseId: String,
      pieceId: String,
      productId: String?,
      grantedAt: String,
      grantedElapsedMillis: Long,
      bootId: String,
      durationSeconds: Long,
      releasedAt: String?,
      releaseReason: String?,
  ) -> T): Query<T> = SelectLeaseForProductQuery(productId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8)
    )
  }

  public fun selectLeaseForProduct(productId: String?): Query<PieceLeaseMirror> =
      selectLeaseForProduct(productId, {
      // productId_ avoids shadowing the outer productId parameter. The row's own ProductId column
      // is what reaches PieceLeaseMirror.
      leaseId, pieceId, productId_, grantedAt, grantedElapsedMillis, bootId, durationSeconds,
      releasedAt, releaseReason ->
    PieceLeaseMirror(
      leaseId,
      pieceId,
      productId_,
      grantedAt,
      grantedElapsedMillis,
      bootId,
      durationSeconds,
      releasedAt,
      releaseReason
    )
  })

  /**
   * The WHERE clause guarantees a non-null ReleasedAt, so its mapper parameter is String and the
   * default row type is SelectReleasedUnacked rather than PieceLeaseMirror. IFNULL turns a missing
   * ReleaseReason into an empty string so the row still counts as unacked; without it, NULL NOT
   * LIKE evaluates to NULL and the row would be dropped. For example, a reason of 'Expired' is
   * returned and 'Acked:Expired' is not.
   */
  public fun <T : Any> selectReleasedUnacked(mapper: (
      leaseId: String,
      pieceId: String,
      productId: String?,
      grantedAt: String,
      grantedElapsedMillis: Long,
      bootId: String,
      durationSeconds: Long,
      releasedAt: String,
      releaseReason: String?,
  ) -> T): Query<T> = Query(1543171296, arrayOf("PieceLeaseMirror"), driver, "JewelleryCustody.sq",
      "selectReleasedUnacked",
      "SELECT PieceLeaseMirror.LeaseId, PieceLeaseMirror.PieceId, PieceLeaseMirror.ProductId, PieceLeaseMirror.GrantedAt, PieceLeaseMirror.GrantedElapsedMillis, PieceLeaseMirror.BootId, PieceLeaseMirror.DurationSeconds, PieceLeaseMirror.ReleasedAt, PieceLeaseMirror.ReleaseReason FROM PieceLeaseMirror WHERE ReleasedAt IS NOT NULL AND IFNULL(ReleaseReason, '') NOT LIKE 'Acked:%'"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7)!!,
      cursor.getString(8)
    )
  }

  /**
   * Maps into SelectReleasedUnacked, whose releasedAt field is non-null, so callers need no null
   * check on it.
   */
  public fun selectReleasedUnacked(): Query<SelectReleasedUnacked> = selectReleasedUnacked({
      leaseId, pieceId, productId, grantedAt, grantedElapsedMillis, bootId, durationSeconds,
      releasedAt, releaseReason ->
    SelectReleasedUnacked(
      leaseId,
      pieceId,
      productId,
      grantedAt,
      grantedElapsedMillis,
      bootId,
      durationSeconds,
      releasedAt,
      releaseReason
    )
  })

  /**
   * INSERT OR REPLACE deletes any existing row that clashes on a unique key and inserts the new
   * one, so every column is overwritten. Pass the full current row, not just the changed fields,
   * or nullable columns silently become NULL. seq and version are stored exactly as given; nothing
   * here increments or compares them.
   */
  public fun upsertAllocation(
    allocationId: String,
    goldBuyBackId: String,
    buyBackNo: String,
    draftId: String?,
    customerId: String?,
    ownerCashierId: String?,
    ownerCashierName: String?,
    terminalId: String?,
    value: String,
    netWeightGrams: String,
    applied: String,
    payout: String,
    payoutMethod: String?,
    payoutReference: String?,
    retained: String,
    state: String,
    operationId: String?,
    ticketId: String?,
    seq: Long,
    version: Long,
    note: String?,
    updatedAt: String,
  ): QueryResult<Long> {
    // Bind indices 0 to 21 follow the column list. The count argument 22 must equal the number of
    // placeholders, so adding a column means changing the SQL, the count and the binds together.
    val result = driver.execute(-1890908251, """
        |INSERT OR REPLACE INTO TradeInAllocation(
        |    AllocationId, GoldBuyBackId, BuyBackNo, DraftId, CustomerId, OwnerCashierId, OwnerCashierName, TerminalId,
        |    Value, NetWeightGrams, Applied, Payout, PayoutMethod, PayoutReference, Retained, State, OperationId, TicketId,
        |    Seq, Version, Note, UpdatedAt)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?)
        """.trimMargin(), 22) {
          bindString(0, allocationId)
          bindString(1, goldBuyBackId)
          bindString(2, buyBackNo)
          // bindString accepts null for the nullable columns and binds SQL NULL, which the select
          // mappers read back as null.
          bindString(3, draftId)
          bindString(4, customerId)
          bindString(5, ownerCashierId)
          bindString(6, ownerCashierName)
          bindString(7, terminalId)
          bindString(8, value)
          bindString(9, netWeightGrams)
          bindString(10, applied)
          bindString(11, payout)
          bindString(12, payoutMethod)
          bindString(13, payoutReference)
          bindString(14, retained)
          bindString(15, state)
          bindString(16, operationId)
          bindString(17, ticketId)
          // Seq and Version are the only integer binds. Amounts and weights such as value,
          // applied, payout and retained are bound as text exactly as passed, with no parsing or
          // rounding here.
          bindLong(18, seq)
          bindLong(19, version)
          bindString(20, note)
          bindString(21, updatedAt)
        }
    // Emitting TradeInAllocation makes every query registered on that table re-run, including the
    // inner-class queries and the inline open-allocations query.
    notifyQueries(-1890908251) { emit ->
      emit("TradeInAllocation")
    }
    // The QueryResult carries whatever affected-row count the driver reports for the statement.
    return result
  }

  /**
   * The same whole-row replace rule as upsertAllocation applies. A lease written with a null
   * releasedAt becomes live again even if it was released earlier. Any Acked: prefix in
   * releaseReason is lost unless the caller passes it back in.
   */
  public fun upsertLease(
    leaseId: String,
    pieceId: String,
    productId: String?,
    grantedAt: String,
    grantedElapsedMillis: Long,
    bootId: String,
    durationSeconds: Long,
    releasedAt: String?,
    releaseReason: String?,
  ): QueryResult<Long> {
    // Nine placeholders bound in column order. The two Long binds are GrantedElapsedMillis at
    // index 4 and DurationSeconds at index 6.
    val result = driver.execute(-1539788683, """
        |INSERT OR REPLACE INTO PieceLeaseMirror(LeaseId, PieceId, ProductId, GrantedAt, GrantedElapsedMillis, BootId, DurationSeconds, ReleasedAt, ReleaseReason)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, leaseId)
          bindString(1, pieceId)
          bindString(2, productId)
          bindString(3, grantedAt)
          bindLong(4, grantedElapsedMillis)
          bindString(5, bootId)
          bindLong(6, durationSeconds)
          bindString(7, releasedAt)
          bindString(8, releaseReason)
        }
    // Notifying PieceLeaseMirror re-runs the live, per-product and released-unacked lease queries
    // together.
    notifyQueries(-1539788683) { emit ->
      emit("PieceLeaseMirror")
    }
    return result
  }

  /**
   * Arguments follow the placeholder order: releasedAt, reason, then leaseId. The ReleasedAt IS
   * NULL guard makes a release happen only once. A second call for the same lease matches no row,
   * keeps the first timestamp and reason, and its result reports zero affected rows.
   */
  public fun releaseLease(
    releasedAt: String?,
    reason: String?,
    leaseId: String,
  ): QueryResult<Long> {
    val result = driver.execute(-966599223,
        """UPDATE PieceLeaseMirror SET ReleasedAt = ?, ReleaseReason = ? WHERE LeaseId = ? AND ReleasedAt IS NULL""",
        3) {
          bindString(0, releasedAt)
          bindString(1, reason)
          bindString(2, leaseId)
        }
    // Listeners are notified even when the guard matched nothing, so observers may re-run and find
    // the same data.
    notifyQueries(-966599223) { emit ->
      emit("PieceLeaseMirror")
    }
    return result
  }

  /**
   * Prefixes the stored reason with 'Acked:'. A NULL reason becomes 'Acked:' and 'Expired' becomes
   * 'Acked:Expired'. Either way the lease drops out of selectReleasedUnacked, which filters on
   * that prefix.
   */
  public fun markLeaseAcked(leaseId: String): QueryResult<Long> {
    val result = driver.execute(-1991803631,
        """UPDATE PieceLeaseMirror SET ReleaseReason = 'Acked:' || IFNULL(ReleaseReason, '') WHERE LeaseId = ?""",
        1) {
          bindString(0, leaseId)
        }
    notifyQueries(-1991803631) { emit ->
      emit("PieceLeaseMirror")
    }
    return result
  }

  /**
   * It is an inner class so it can reach the outer driver. It keeps the bound id and the row
   * mapper, and Query calls execute each time a result is requested.
   */
  private inner class SelectAllocationByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering under the TradeInAllocation table name ties this query to the notifyQueries call
     * in upsertAllocation. A listener added here hears every write to that table, not only writes
     * to this id.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TradeInAllocation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TradeInAllocation", listener = listener)
    }

    /**
     * The fixed identifier lets the driver reuse one prepared statement for this SQL text across
     * executions.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(545615396, """
    |SELECT TradeInAllocation.AllocationId, TradeInAllocation.GoldBuyBackId, TradeInAllocation.BuyBackNo, TradeInAllocation.DraftId, TradeInAllocation.CustomerId, TradeInAllocation.OwnerCashierId, TradeInAllocation.OwnerCashierName, TradeInAllocation.TerminalId, TradeInAllocation.Value, TradeInAllocation.NetWeightGrams, TradeInAllocation.Applied, TradeInAllocation.Payout, TradeInAllocation.PayoutMethod, TradeInAllocation.PayoutReference, TradeInAllocation.Retained, TradeInAllocation.State, TradeInAllocation.OperationId, TradeInAllocation.TicketId, TradeInAllocation.Seq, TradeInAllocation.Version, TradeInAllocation.Note, TradeInAllocation.UpdatedAt FROM TradeInAllocation WHERE AllocationId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "JewelleryCustody.sq:selectAllocationById"
  }

  private inner class SelectAllocationByBuyBackQuery<out T : Any>(
    public val goldBuyBackId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener is keyed by table, not by buy-back, so any allocation write re-runs this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TradeInAllocation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TradeInAllocation", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(245178660, """
    |SELECT TradeInAllocation.AllocationId, TradeInAllocation.GoldBuyBackId, TradeInAllocation.BuyBackNo, TradeInAllocation.DraftId, TradeInAllocation.CustomerId, TradeInAllocation.OwnerCashierId, TradeInAllocation.OwnerCashierName, TradeInAllocation.TerminalId, TradeInAllocation.Value, TradeInAllocation.NetWeightGrams, TradeInAllocation.Applied, TradeInAllocation.Payout, TradeInAllocation.PayoutMethod, TradeInAllocation.PayoutReference, TradeInAllocation.Retained, TradeInAllocation.State, TradeInAllocation.OperationId, TradeInAllocation.TicketId, TradeInAllocation.Seq, TradeInAllocation.Version, TradeInAllocation.Note, TradeInAllocation.UpdatedAt FROM TradeInAllocation WHERE GoldBuyBackId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, goldBuyBackId)
    }

    override fun toString(): String = "JewelleryCustody.sq:selectAllocationByBuyBack"
  }

  private inner class SelectAllocationsForDraftQuery<out T : Any>(
    public val draftId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Draft queries hear every TradeInAllocation write, including state changes that move a row
     * into or out of Bound or Held.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("TradeInAllocation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TradeInAllocation", listener = listener)
    }

    /**
     * The identifier is null because the SQL text changes with draftId. In SQL, '= ?' never
     * matches NULL, so a null draftId switches the operator to 'IS ?'. Two different texts cannot
     * share one cached statement under a single identifier.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT TradeInAllocation.AllocationId, TradeInAllocation.GoldBuyBackId, TradeInAllocation.BuyBackNo, TradeInAllocation.DraftId, TradeInAllocation.CustomerId, TradeInAllocation.OwnerCashierId, TradeInAllocation.OwnerCashierName, TradeInAllocation.TerminalId, TradeInAllocation.Value, TradeInAllocation.NetWeightGrams, TradeInAllocation.Applied, TradeInAllocation.Payout, TradeInAllocation.PayoutMethod, TradeInAllocation.PayoutReference, TradeInAllocation.Retained, TradeInAllocation.State, TradeInAllocation.OperationId, TradeInAllocation.TicketId, TradeInAllocation.Seq, TradeInAllocation.Version, TradeInAllocation.Note, TradeInAllocation.UpdatedAt FROM TradeInAllocation WHERE DraftId ${ if (draftId == null) "IS" else "=" } ? AND State IN ('Bound', 'Held') ORDER BY Seq ASC, UpdatedAt ASC
    """.trimMargin(), mapper, 1) {
      // Binding null yields SQL NULL, which only the IS form compares as equal. The non-null case
      // binds the draft id for the '=' form.
      bindString(0, draftId)
    }

    override fun toString(): String = "JewelleryCustody.sq:selectAllocationsForDraft"
  }

  private inner class SelectLeaseForProductQuery<out T : Any>(
    public val productId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Keyed on PieceLeaseMirror, so upsertLease, releaseLease and markLeaseAcked all trigger a
     * re-run.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PieceLeaseMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PieceLeaseMirror", listener = listener)
    }

    /**
     * The SQL is chosen per call, as in the draft query. A null productId uses 'IS ?' so leases
     * without a product can be found, and the null identifier skips statement caching because the
     * text varies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT PieceLeaseMirror.LeaseId, PieceLeaseMirror.PieceId, PieceLeaseMirror.ProductId, PieceLeaseMirror.GrantedAt, PieceLeaseMirror.GrantedElapsedMillis, PieceLeaseMirror.BootId, PieceLeaseMirror.DurationSeconds, PieceLeaseMirror.ReleasedAt, PieceLeaseMirror.ReleaseReason FROM PieceLeaseMirror WHERE ProductId ${ if (productId == null) "IS" else "=" } ? AND ReleasedAt IS NULL
    """.trimMargin(), mapper, 1) {
      bindString(0, productId)
    }

    override fun toString(): String = "JewelleryCustody.sq:selectLeaseForProduct"
  }
}
