/*
 * Reads and writes SQL mirror tables that hold tickets, line items, payments, payment audit logs
 * and receipts. Each row keeps a Json text column next to a few lookup columns. Public select
 * methods return SQLDelight Query objects that map each cursor row, mostly to the Json string; the
 * parameterised ones are private inner Query subclasses that build and bind their SQL only when
 * executed. Write methods run an INSERT OR REPLACE or DELETE on the driver, then call
 * notifyQueries with the table name they touched, which reaches listeners that Query objects
 * registered under the same name through addListener. To clear a sale,
 * deletePaymentAuditLogsForSale must run before deletePaymentsForSale, because the audit-log
 * delete finds its rows through PaymentMirror.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies notifyQueries and transactions on the same driver that
 * every query and statement here uses.
 */
public class SalesMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Looks up a ticket by TicketId and yields its Json column. With no match the Query has no rows,
   * and a stored NULL Json makes the !! assertion throw a NullPointerException.
   */
  public fun selectTicketById(id: String): Query<String> = SelectTicketByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * A null status selects tickets whose Status is NULL, because the inner query switches to IS for
   * a null argument. Results come newest Timestamp first.
   */
  public fun selectTicketsByStatus(status: String?): Query<String> =
      SelectTicketsByStatusQuery(status) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * COUNT(*) always returns exactly one row, so the Long is always present and an empty
   * TicketMirror yields 0. The Query is built directly with fixed SQL text and listens on
   * TicketMirror.
   */
  public fun countTickets(): Query<Long> = Query(2_109_628_663, arrayOf("TicketMirror"), driver, "SalesMirror.sq",
      "countTickets", "SELECT COUNT(*) FROM TicketMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The mapper takes a nullable maxNo because MAX over zero matching rows still returns one row
   * holding NULL, for example when the till has no ticket number of the accepted form yet.
   */
  public fun <T : Any> selectMaxTicketNoForTill(tillId: String?, mapper: (
    maxNo: String?,
  ) -> T): Query<T> = SelectMaxTicketNoForTillQuery(tillId) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Overload that wraps maxNo in a SelectMaxTicketNoForTill value instead of taking a
   * caller-supplied mapper.
   */
  public fun selectMaxTicketNoForTill(tillId: String?): Query<SelectMaxTicketNoForTill> =
      selectMaxTicketNoForTill(tillId) { maxNo ->
    SelectMaxTicketNoForTill(
      maxNo
    )
  }

  /**
   * Returns the Json of every ticket for one till, in no stated order. A null tillId matches
   * tickets stored with a NULL TillId.
   */
  public fun selectTicketJsonByTill(tillId: String?): Query<String> =
      SelectTicketJsonByTillQuery(tillId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Orders by Timestamp, then TicketId, so two tickets with the same Timestamp still come back in
   * a repeatable order.
   */
  public fun selectAllTicketJson(): Query<String> = Query(-679_909_382, arrayOf("TicketMirror"),
      driver, "SalesMirror.sq", "selectAllTicketJson",
      "SELECT Json FROM TicketMirror ORDER BY Timestamp, TicketId") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the line items of one ticket. A null ticketId matches line items stored without a
   * TicketId.
   */
  public fun selectLineItemsByTicket(ticketId: String?): Query<String> =
      SelectLineItemsByTicketQuery(ticketId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Works like selectLineItemsByTicket, but keyed by ReceiptId.
   */
  public fun selectLineItemsByReceipt(receiptId: String?): Query<String> =
      SelectLineItemsByReceiptQuery(receiptId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Exact lookup by LineItemId. The id is non-null, so the SQL always uses =.
   */
  public fun selectLineItemById(id: String): Query<String> = SelectLineItemByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the payments of one ticket. A null ticketId uses IS and matches payments stored
   * without a TicketId.
   */
  public fun selectPaymentsByTicket(ticketId: String?): Query<String> =
      SelectPaymentsByTicketQuery(ticketId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the payments of one receipt, with the same null handling on receiptId.
   */
  public fun selectPaymentsByReceipt(receiptId: String?): Query<String> =
      SelectPaymentsByReceiptQuery(receiptId) { cursor ->
    cursor.getString(0)!!
  }

  public fun selectPaymentById(id: String): Query<String> = SelectPaymentByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Looks up a single audit log entry by its PaymentAuditLogId.
   */
  public fun selectPaymentAuditLogById(id: String): Query<String> =
      SelectPaymentAuditLogByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns all audit log entries for one payment. A null paymentId matches entries whose
   * PaymentId is NULL.
   */
  public fun selectPaymentAuditLogsByPayment(paymentId: String?): Query<String> =
      SelectPaymentAuditLogsByPaymentQuery(paymentId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns at most limit receipts of one vehicle, newest Timestamp first. With limit 5 and eight
   * matching receipts, only the five latest come back; a limit of 0 returns none.
   */
  public fun selectReceiptsForVehicle(vehicleId: String?, limit: Long): Query<String> =
      SelectReceiptsForVehicleQuery(vehicleId, limit) { cursor ->
    cursor.getString(0)!!
  }

  public fun selectReceiptById(id: String): Query<String> = SelectReceiptByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the most recent receipts across all vehicles, ordered by Timestamp descending and
   * capped at limit.
   */
  public fun selectRecentReceipts(limit: Long): Query<String> = SelectRecentReceiptsQuery(limit) {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * Filters on the first ten characters of Timestamp compared as text, so both bounds are
   * inclusive. They only order correctly against stored timestamps if they are written in the same
   * leading format.
   */
  public fun selectReceiptsBetweenDates(
    fromDate: String?,
    toDate: String?,
    limit: Long,
  ): Query<String> = SelectReceiptsBetweenDatesQuery(fromDate, toDate, limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * One-row count of ReceiptMirror; returns 0 when the table is empty.
   */
  public fun countReceipts(): Query<Long> = Query(-1_772_114_645, arrayOf("ReceiptMirror"), driver,
      "SalesMirror.sq", "countReceipts", "SELECT COUNT(*) FROM ReceiptMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads the id, timestamp and Json of every receipt with no filter or order. receiptId and json
   * are asserted non-null, while timestamp is passed on as possibly null.
   */
  public fun <T : Any> selectReceiptRetentionRows(mapper: (
    receiptId: String,
    timestamp: String?,
    json: String,
  ) -> T): Query<T> = Query(2_046_247_354, arrayOf("ReceiptMirror"), driver, "SalesMirror.sq",
      "selectReceiptRetentionRows", "SELECT ReceiptId, Timestamp, Json FROM ReceiptMirror", {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!
    )
  })

  /**
   * Overload that builds one SelectReceiptRetentionRows value per row.
   */
  public fun selectReceiptRetentionRows(): Query<SelectReceiptRetentionRows> =
      selectReceiptRetentionRows { receiptId, timestamp, json ->
    SelectReceiptRetentionRows(
      receiptId,
      timestamp,
      json
    )
  }

  /**
   * Reads the id, till and timestamp of every ticket without loading Json. Only TicketId is
   * asserted non-null.
   */
  public fun <T : Any> selectTicketRetentionRows(mapper: (
    ticketId: String,
    tillId: String?,
    timestamp: String?,
  ) -> T): Query<T> = Query(904_351_760, arrayOf("TicketMirror"), driver, "SalesMirror.sq",
      "selectTicketRetentionRows",
      "SELECT TicketId, TillId, Timestamp FROM TicketMirror", { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)
    )
  })

  /**
   * Overload that builds one SelectTicketRetentionRows value per row.
   */
  public fun selectTicketRetentionRows(): Query<SelectTicketRetentionRows> =
      selectTicketRetentionRows { ticketId, tillId, timestamp ->
    SelectTicketRetentionRows(
      ticketId,
      tillId,
      timestamp
    )
  }

  /**
   * Returns the ids of line items that match either the ticket or the receipt. Unlike
   * deleteLineItemsForSale, a null argument here becomes IS NULL. With ticketId T1 and receiptId
   * null, the result holds T1's line items plus every line item whose ReceiptId is NULL.
   */
  public fun selectLineItemIdsForTicket(ticketId: String?, receiptId: String?): Query<String> =
      SelectLineItemIdsForTicketQuery(ticketId, receiptId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns payment ids for either key, with the same IS NULL handling as
   * selectLineItemIdsForTicket.
   */
  public fun selectPaymentIdsForTicket(ticketId: String?, receiptId: String?): Query<String> =
      SelectPaymentIdsForTicketQuery(ticketId, receiptId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Writes one ticket row keyed by id and returns the driver's QueryResult holding the affected
   * row count.
   */
  public fun upsertTicket(
    id: String,
    json: String,
    no: String?,
    status: String?,
    tillId: String?,
    timestamp: String?,
  ): QueryResult<Long> {
      // INSERT OR REPLACE removes any row that conflicts on a unique key and inserts the new one,
      // so every column takes the values passed now. Passing a null status clears a status stored
      // earlier.
      val result = driver.execute(665_203_514,
          """
              |INSERT OR REPLACE INTO TicketMirror(TicketId, Json, No, Status, TillId, Timestamp)
              |VALUES (?, ?, ?, ?, ?, ?)
              """.trimMargin(), 6) {
        // Bind indexes are zero-based and follow the column order of the INSERT list. Because
        // every value is a string, swapping two binds would store values in the wrong columns
        // without any error.
        bindString(0, id)
        bindString(1, json)
        bindString(2, no)
        bindString(3, status)
        bindString(4, tillId)
        bindString(5, timestamp)
      }
      // Runs after the write, so TicketMirror listeners re-run their queries against the new data.
      // Inside a transaction of this Transacter, the notice waits until the transaction commits.
      notifyQueries(665_203_514) { emit ->
        emit("TicketMirror")
      }
      return result
  }

  /**
   * Stores a line item with optional ticket and receipt links. A link left null is later matched
   * by the by-ticket and by-receipt reads only through their IS form.
   */
  public fun upsertLineItem(
    id: String,
    json: String,
    ticketId: String?,
    receiptId: String?,
  ): QueryResult<Long> {
      // Replaces any row that conflicts on a unique key, so a re-sent line item overwrites its
      // Json and both links together.
      val result = driver.execute(-1_438_582_315,
          """
              |INSERT OR REPLACE INTO LineItemMirror(LineItemId, Json, TicketId, ReceiptId)
              |VALUES (?, ?, ?, ?)
              """.trimMargin(), 4) {
        bindString(0, id)
        bindString(1, json)
        bindString(2, ticketId)
        bindString(3, receiptId)
      }
      // Notifies only LineItemMirror listeners, which covers the line item reads and the id
      // lookups for a sale.
      notifyQueries(-1_438_582_315) { emit ->
        emit("LineItemMirror")
      }
      return result
  }

  /**
   * Stores a payment, following the same replace-then-notify pattern as upsertLineItem.
   */
  public fun upsertPayment(
    id: String,
    json: String,
    ticketId: String?,
    receiptId: String?,
  ): QueryResult<Long> {
      val result = driver.execute(-317_231_208,
          """
              |INSERT OR REPLACE INTO PaymentMirror(PaymentId, Json, TicketId, ReceiptId)
              |VALUES (?, ?, ?, ?)
              """.trimMargin(), 4) {
        bindString(0, id)
        bindString(1, json)
        bindString(2, ticketId)
        bindString(3, receiptId)
      }
      // Only PaymentMirror listeners are told; audit log queries listen under
      // PaymentAuditLogMirror and are not notified by this write.
      notifyQueries(-317_231_208) { emit ->
        emit("PaymentMirror")
      }
      return result
  }

  /**
   * Stores one audit log entry, linked to a payment by paymentId, which may be null.
   */
  public fun upsertPaymentAuditLog(
    id: String,
    json: String,
    paymentId: String?,
  ): QueryResult<Long> {
      val result = driver.execute(-656_279_263,
          """
              |INSERT OR REPLACE INTO PaymentAuditLogMirror(PaymentAuditLogId, Json, PaymentId)
              |VALUES (?, ?, ?)
              """.trimMargin(), 3) {
        bindString(0, id)
        bindString(1, json)
        bindString(2, paymentId)
      }
      notifyQueries(-656_279_263) { emit ->
        emit("PaymentAuditLogMirror")
      }
      return result
  }

  /**
   * Writes a receipt row, which carries VehicleId and no TillId, unlike a ticket row.
   */
  public fun upsertReceipt(
    id: String,
    json: String,
    no: String?,
    status: String?,
    timestamp: String?,
    vehicleId: String?,
  ): QueryResult<Long> {
      val result = driver.execute(1_551_740_874,
          """
              |INSERT OR REPLACE INTO ReceiptMirror(ReceiptId, Json, No, Status, Timestamp, VehicleId)
              |VALUES (?, ?, ?, ?, ?, ?)
              """.trimMargin(), 6) {
        bindString(0, id)
        bindString(1, json)
        bindString(2, no)
        bindString(3, status)
        bindString(4, timestamp)
        bindString(5, vehicleId)
      }
      // Reaches ReceiptMirror listeners, including the count and retention queries built directly
      // as Query objects.
      notifyQueries(1_551_740_874) { emit ->
        emit("ReceiptMirror")
      }
      return result
  }

  /**
   * Deletes one receipt row by id. Its line items and payments stay in their own tables and are
   * removed only by the ForSale deletes.
   */
  public fun deleteReceipt(receiptId: String): QueryResult<Long> {
    val result = driver.execute(826_179_534, """DELETE FROM ReceiptMirror WHERE ReceiptId = ?""", 1)
        {
      bindString(0, receiptId)
    }
    // Notifies ReceiptMirror listeners even when no row matched; the returned count shows whether
    // anything was removed.
    notifyQueries(826_179_534) { emit ->
      emit("ReceiptMirror")
    }
    return result
  }

  /**
   * Deletes the ticket row only, leaving its line items, payments and audit logs for the ForSale
   * deletes.
   */
  public fun deleteTicket(ticketId: String): QueryResult<Long> {
    val result = driver.execute(1_195_987_638, """DELETE FROM TicketMirror WHERE TicketId = ?""", 1)
        {
      bindString(0, ticketId)
    }
    notifyQueries(1_195_987_638) { emit ->
      emit("TicketMirror")
    }
    return result
  }

  /**
   * No statement identifier is passed, so the statement is not taken from a cache.
   */
  public fun deleteLineItemsForSale(ticketId: String?, receiptId: String?): QueryResult<Long> {
      // A null argument is compared with = so that it matches no rows.
      val result = driver.execute(null,
          """DELETE FROM LineItemMirror WHERE TicketId = ? OR ReceiptId = ?""",
          2) {
	        bindString(0, ticketId)
	        bindString(1, receiptId)
	      }
      // Notifies line item listeners after the delete, under its own identifier, even though the
      // statement ran without one.
      notifyQueries(1_013_595_662) { emit ->
        emit("LineItemMirror")
      }
      return result
  }

  /**
   * Must run before deletePaymentsForSale: the subquery finds the sale's payments in
   * PaymentMirror, so once those rows are gone it selects nothing and the audit logs remain. With
   * ticketId T1 and receiptId null, it removes the logs of payments whose TicketId is T1.
   */
  public fun deletePaymentAuditLogsForSale(ticketId: String?, receiptId: String?): QueryResult<Long> {
      val result = driver.execute(null,
          """DELETE FROM PaymentAuditLogMirror WHERE PaymentId IN (SELECT PaymentId FROM PaymentMirror WHERE TicketId = ? OR ReceiptId = ?)""",
          2) {
	        bindString(0, ticketId)
	        bindString(1, receiptId)
	      }
      // Only PaymentAuditLogMirror listeners are notified, although the statement also reads
      // PaymentMirror.
      notifyQueries(-1_788_443_422) { emit ->
        emit("PaymentAuditLogMirror")
      }
      return result
  }

  /**
   * A null key rules out its half of the OR, so passing both keys as null deletes nothing.
   */
  public fun deletePaymentsForSale(ticketId: String?, receiptId: String?): QueryResult<Long> {
      val result = driver.execute(null,
          """DELETE FROM PaymentMirror WHERE TicketId = ? OR ReceiptId = ?""",
          2) {
	        bindString(0, ticketId)
	        bindString(1, receiptId)
	      }
      notifyQueries(2_144_327_769) { emit ->
        emit("PaymentMirror")
      }
      return result
  }

  /**
   * Each inner query class keeps its arguments and runs its SQL only when executed. addListener
   * and removeListener attach a listener to the table name that the write methods emit, so changes
   * to that table mark the query for re-running.
   */
  private inner class SelectTicketByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TicketMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TicketMirror", listener = listener)
    }

    /**
     * Uses fixed SQL text with a fixed statement identifier, so the driver can reuse the prepared
     * statement across lookups.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_989_891_513, """SELECT Json FROM TicketMirror WHERE TicketId = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    /**
     * Combines the source file name and the query label, which is what appears when the query is
     * printed or logged.
     */
    override fun toString(): String = "SalesMirror.sq:selectTicketById"
  }

  private inner class SelectTicketsByStatusQuery<out T : Any>(
    public val status: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TicketMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TicketMirror", listener = listener)
    }

    /**
     * The SQL text depends on status. Null gives Status IS ? bound to NULL, which matches NULL
     * rows, whereas = ? with NULL would match nothing. The text varies and no statement identifier
     * is passed. In SQLite, NULL timestamps sort last under DESC.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Json FROM TicketMirror WHERE Status ${if (status == null) "IS" else "="} ? ORDER BY Timestamp DESC""",
        mapper, 1) {
      bindString(0, status)
    }

    override fun toString(): String = "SalesMirror.sq:selectTicketsByStatus"
  }

  /**
   * The GLOB pair keeps values such as 12-004, which passes both tests. A12 fails the first test
   * for not starting with a digit, and 12a fails the second because a is neither a digit nor a
   * dash. MAX then runs over the values that remain.
   */
  private inner class SelectMaxTicketNoForTillQuery<out T : Any>(
    public val tillId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TicketMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TicketMirror", listener = listener)
    }

    // Only ticket numbers that start with a digit and contain nothing but digits and dashes count.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
            |SELECT MAX(No) AS maxNo FROM TicketMirror
            |WHERE TillId ${if (tillId == null) "IS" else "="} ? AND No GLOB '[0-9]*' AND No NOT GLOB '*[^0-9-]*'
            """.trimMargin(), mapper, 1) {
      // Binds the till; with tillId null, the IS form selects tickets that have no till.
      bindString(0, tillId)
    }

    override fun toString(): String = "SalesMirror.sq:selectMaxTicketNoForTill"
  }

  private inner class SelectTicketJsonByTillQuery<out T : Any>(
    public val tillId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("TicketMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("TicketMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Json FROM TicketMirror WHERE TillId ${if (tillId == null) "IS" else "="} ?""",
        mapper, 1) {
      bindString(0, tillId)
    }

    override fun toString(): String = "SalesMirror.sq:selectTicketJsonByTill"
  }

  private inner class SelectLineItemsByTicketQuery<out T : Any>(
    public val ticketId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("LineItemMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("LineItemMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Json FROM LineItemMirror WHERE TicketId ${if (ticketId == null) "IS" else "="} ?""",
        mapper, 1) {
      bindString(0, ticketId)
    }

    override fun toString(): String = "SalesMirror.sq:selectLineItemsByTicket"
  }

  private inner class SelectLineItemsByReceiptQuery<out T : Any>(
    public val receiptId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("LineItemMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("LineItemMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Json FROM LineItemMirror WHERE ReceiptId ${if (receiptId == null) "IS" else "="} ?""",
        mapper, 1) {
      bindString(0, receiptId)
    }

    override fun toString(): String = "SalesMirror.sq:selectLineItemsByReceipt"
  }

  private inner class SelectLineItemByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("LineItemMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("LineItemMirror", listener = listener)
    }

    /**
     * Uses fixed text and a fixed identifier, because LineItemId is never null here.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-477_517_932, """SELECT Json FROM LineItemMirror WHERE LineItemId = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "SalesMirror.sq:selectLineItemById"
  }

  private inner class SelectPaymentsByTicketQuery<out T : Any>(
    public val ticketId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PaymentMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PaymentMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Json FROM PaymentMirror WHERE TicketId ${if (ticketId == null) "IS" else "="} ?""",
        mapper, 1) {
      bindString(0, ticketId)
    }

    override fun toString(): String = "SalesMirror.sq:selectPaymentsByTicket"
  }

  private inner class SelectPaymentsByReceiptQuery<out T : Any>(
    public val receiptId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PaymentMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PaymentMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Json FROM PaymentMirror WHERE ReceiptId ${if (receiptId == null) "IS" else "="} ?""",
        mapper, 1) {
      bindString(0, receiptId)
    }

    override fun toString(): String = "SalesMirror.sq:selectPaymentsByReceipt"
  }

  private inner class SelectPaymentByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PaymentMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PaymentMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-318_757_475, """SELECT Json FROM PaymentMirror WHERE PaymentId = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "SalesMirror.sq:selectPaymentById"
  }

  private inner class SelectPaymentAuditLogsByPaymentQuery<out T : Any>(
    public val paymentId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PaymentAuditLogMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PaymentAuditLogMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Json FROM PaymentAuditLogMirror WHERE PaymentId ${if (paymentId == null) "IS" else "="} ?""",
        mapper, 1) {
      bindString(0, paymentId)
    }

    override fun toString(): String = "SalesMirror.sq:selectPaymentAuditLogsByPayment"
  }

  private inner class SelectPaymentAuditLogByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PaymentAuditLogMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PaymentAuditLogMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_771_372_634,
        """SELECT Json FROM PaymentAuditLogMirror WHERE PaymentAuditLogId = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "SalesMirror.sq:selectPaymentAuditLogById"
  }

  private inner class SelectReceiptsForVehicleQuery<out T : Any>(
    public val vehicleId: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ReceiptMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReceiptMirror", listener = listener)
    }

    /**
     * Binds vehicleId, then limit, in the order of the two ? marks; bindLong passes the limit as
     * an integer for LIMIT.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Json FROM ReceiptMirror WHERE VehicleId ${if (vehicleId == null) "IS" else "="} ? ORDER BY Timestamp DESC LIMIT ?""",
        mapper, 2) {
      bindString(0, vehicleId)
      bindLong(1, limit)
    }

    override fun toString(): String = "SalesMirror.sq:selectReceiptsForVehicle"
  }

  private inner class SelectReceiptByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ReceiptMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReceiptMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_039_729_457, """SELECT Json FROM ReceiptMirror WHERE ReceiptId = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "SalesMirror.sq:selectReceiptById"
  }

  private inner class SelectRecentReceiptsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ReceiptMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReceiptMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_925_406_735,
        """SELECT Json FROM ReceiptMirror ORDER BY Timestamp DESC LIMIT ?""", mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "SalesMirror.sq:selectRecentReceipts"
  }

  private inner class SelectReceiptsBetweenDatesQuery<out T : Any>(
    public val fromDate: String?,
    public val toDate: String?,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ReceiptMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReceiptMirror", listener = listener)
    }

    /**
     * Has a fixed identifier even though fromDate and toDate may be null. A null bound turns its
     * comparison into NULL, so no receipt passes the WHERE. substr takes characters 1 to 10, so a
     * stored Timestamp shorter than ten characters is compared as it is.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(186_133_299,
        """
            |SELECT Json FROM ReceiptMirror
            |WHERE substr(Timestamp, 1, 10) >= ? AND substr(Timestamp, 1, 10) <= ?
            |ORDER BY Timestamp DESC LIMIT ?
            """.trimMargin(), mapper, 3) {
      bindString(0, fromDate)
      bindString(1, toDate)
      bindLong(2, limit)
    }

    override fun toString(): String = "SalesMirror.sq:selectReceiptsBetweenDates"
  }

  private inner class SelectLineItemIdsForTicketQuery<out T : Any>(
    public val ticketId: String?,
    public val receiptId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("LineItemMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("LineItemMirror", listener = listener)
    }

    /**
     * Each side of the OR picks IS for a null argument and = otherwise, on its own. The second
     * test is written as receiptId != null with the branches swapped, which gives the same result.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT LineItemId FROM LineItemMirror WHERE TicketId ${if (ticketId == null) "IS" else "="} ? OR ReceiptId ${if (receiptId != null) "=" else "IS"} ?""",
        mapper, 2) {
	      bindString(0, ticketId)
	      bindString(1, receiptId)
	    }

    override fun toString(): String = "SalesMirror.sq:selectLineItemIdsForTicket"
  }

  private inner class SelectPaymentIdsForTicketQuery<out T : Any>(
    public val ticketId: String?,
    public val receiptId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PaymentMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PaymentMirror", listener = listener)
    }

    /**
     * Same two-sided null handling as the line item id query, applied to PaymentMirror and
     * returning PaymentId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT PaymentId FROM PaymentMirror WHERE TicketId ${if (ticketId == null) "IS" else "="} ? OR ReceiptId ${if (receiptId != null) "=" else "IS"} ?""",
        mapper, 2) {
	      bindString(0, ticketId)
	      bindString(1, receiptId)
	    }

    override fun toString(): String = "SalesMirror.sq:selectPaymentIdsForTicket"
  }
}
