/*
 * Reads and writes the ReturnedReceiptMirror table, which keeps each returned receipt as a JSON
 * string keyed by its id, with optional receipt id, number and timestamp columns for lookup.
 * Selects return lazy Query objects that listen on the table name. The two writes run at once and
 * then notify that same name, so observing queries re-run after every upsert or delete. Lookups
 * return only the Json or id column, while the retention select returns key columns with the JSON
 * for bulk scans.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ReturnsMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields no row when the id is absent. The !! holds because Json is written from a non-null
   * parameter in the upsert.
   */
  public fun selectReturnedReceiptById(id: String): Query<String> = SelectReturnedReceiptByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Passing null switches the SQL to IS, so it matches rows stored with no receipt id; = NULL
   * would match nothing.
   */
  public fun selectReturnedReceiptsByReceipt(receiptId: String?): Query<String> =
      SelectReturnedReceiptsByReceiptQuery(receiptId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * LIMIT 1 returns a single id even when several rows share a number, and with no ORDER BY which
   * one is returned is not fixed.
   */
  public fun selectReturnedReceiptIdByNo(no: String?): Query<String> = SelectReturnedReceiptIdByNoQuery(no) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Timestamp is compared as text, so newest-first only holds when the stored strings sort
   * lexically by time. Rows with a null Timestamp come last in SQLite's descending order.
   */
  public fun selectAllReturnedReceipts(limit: Long): Query<String> = SelectAllReturnedReceiptsQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  public fun countReturnedReceipts(): Query<Long> = Query(-1_874_521_469, arrayOf("ReturnedReceiptMirror"), driver,
      "ReturnsMirror.sq", "countReturnedReceipts", "SELECT COUNT(*) FROM ReturnedReceiptMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Scans every row with no filter or order, passing ReturnedReceiptId, ReceiptId, Timestamp and
   * Json to the mapper in that order. No is not read.
   */
  public fun <T : Any> selectReturnedReceiptRetentionRows(mapper: (
    ReturnedReceiptId: String,
    ReceiptId: String?,
    Timestamp: String?,
    Json: String,
  ) -> T): Query<T> = Query(2_130_217_824, arrayOf("ReturnedReceiptMirror"), driver, "ReturnsMirror.sq",
      "selectReturnedReceiptRetentionRows", "SELECT ReturnedReceiptId, ReceiptId, Timestamp, Json FROM ReturnedReceiptMirror")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!
    )
  }

  public fun selectReturnedReceiptRetentionRows(): Query<SelectReturnedReceiptRetentionRows> =
      selectReturnedReceiptRetentionRows(::SelectReturnedReceiptRetentionRows)

  public fun upsertReturnedReceipt(
    id: String,
    json: String,
    receiptId: String?,
    no: String?,
    timestamp: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE removes a conflicting row and inserts the new one. A repeated id therefore
    // replaces every column, and a null here clears the old value rather than keeping it.
    val result = driver.execute(1_308_554_084,
        """
        |INSERT OR REPLACE INTO ReturnedReceiptMirror(ReturnedReceiptId, Json, ReceiptId, No, Timestamp)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, json)
          bindString(2, receiptId)
          bindString(3, no)
          bindString(4, timestamp)
        }
    // Fires only after the statement has run. Inside a transaction, the notification is held until
    // that transaction completes.
    notifyQueries(1_308_554_084) { emit ->
      emit("ReturnedReceiptMirror")
    }
    return result
  }

  /**
   * The returned count is 0 when no row has the id, yet listeners are still notified.
   */
  public fun deleteReturnedReceipt(id: String): QueryResult<Long> {
    val result = driver.execute(1_308_721_000, """DELETE FROM ReturnedReceiptMirror WHERE ReturnedReceiptId = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1_308_721_000) { emit ->
      emit("ReturnedReceiptMirror")
    }
    return result
  }

  private inner class SelectReturnedReceiptByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ReturnedReceiptMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReturnedReceiptMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-466_935_703,
        """SELECT Json FROM ReturnedReceiptMirror WHERE ReturnedReceiptId = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ReturnsMirror.sq:selectReturnedReceiptById"
  }

  private inner class SelectReturnedReceiptsByReceiptQuery<out T : Any>(
    public val receiptId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ReturnedReceiptMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReturnedReceiptMirror", listener = listener)
    }

    /**
     * The null identifier stops the driver caching this statement, since its text differs between
     * the IS and = forms.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Json FROM ReturnedReceiptMirror WHERE ReceiptId ${ if (receiptId == null) "IS" else "=" } ?""",
        mapper, 1) {
      bindString(0, receiptId)
    }

    override fun toString(): String = "ReturnsMirror.sq:selectReturnedReceiptsByReceipt"
  }

  private inner class SelectReturnedReceiptIdByNoQuery<out T : Any>(
    public val no: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ReturnedReceiptMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReturnedReceiptMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT ReturnedReceiptId FROM ReturnedReceiptMirror WHERE No ${ if (no == null) "IS" else "=" } ? LIMIT 1""",
        mapper, 1) {
      bindString(0, no)
    }

    override fun toString(): String = "ReturnsMirror.sq:selectReturnedReceiptIdByNo"
  }

  private inner class SelectAllReturnedReceiptsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ReturnedReceiptMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ReturnedReceiptMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_953_150_087,
        """SELECT Json FROM ReturnedReceiptMirror ORDER BY Timestamp DESC LIMIT ?""", mapper, 1) {
      // In SQLite a negative limit means no upper bound, so every row is returned.
      bindLong(0, limit)
    }

    override fun toString(): String = "ReturnsMirror.sq:selectAllReturnedReceipts"
  }
}
