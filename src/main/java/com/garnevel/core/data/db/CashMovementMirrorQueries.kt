/*
 * Wraps the CashMovementMirror table in SQLDelight-style reads and writes over a given SqlDriver.
 * Each read returns a Query whose mapper turns a cursor row, column by column in SELECT order,
 * into either a caller-built value or a CashMovementMirror; every non-generic overload forwards to
 * its generic twin with that constructor. Two integer flag columns, Drained and HasPendingPhotos,
 * split rows into the pending, drained, photo-pending and retention-eligible sets that the
 * filtered selects and counts return. Every write method runs its statement and then notifies
 * listeners of the CashMovementMirror table, so live queries built here re-run after the change.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.garnevel.core.data.db.cashMovementMirror.SelectDrainedForRetention

/**
 * Extends TransacterImpl, which supplies notifyQueries, createArguments and transaction support
 * over the passed driver; beyond that driver the class keeps no state of its own.
 */
public class CashMovementMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every row, newest MovementTs first. Cursor indexes 0 to 14 follow the SELECT list, and
   * a !! asserts that column holds no NULL; a NULL in CashMovementId, SalesTillId, MovementType,
   * Amount, MovementTs, MovementDay, Drained or HasPendingPhotos throws NullPointerException when
   * that row is mapped.
   */
  public fun <T : Any> selectAll(mapper: (
    cashMovementId: String,
    salesTillId: String,
    movementType: String,
    amount: String,
    note: String?,
    movementTs: String,
    movementDay: String,
    performedById: String?,
    performedByName: String?,
    drained: Long,
    category: String?,
    title: String?,
    referenceNo: String?,
    attachmentsJson: String?,
    hasPendingPhotos: Long,
  ) -> T): Query<T> = Query(-1788969508, arrayOf("CashMovementMirror"), driver, "CashMovementMirror.sq",
      "selectAll", """
  |SELECT CashMovementId, SalesTillId, MovementType, Amount, Note, MovementTs, MovementDay,
  |       PerformedById, PerformedByName, Drained, Category, Title, ReferenceNo, AttachmentsJson,
  |       HasPendingPhotos
  |FROM CashMovementMirror ORDER BY MovementTs DESC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!
    )
  }

  /**
   * Passes the columns straight into CashMovementMirror in SELECT order, so this argument order
   * must track the constructor; swapping two String columns would still compile and silently mix
   * fields.
   */
  public fun selectAll(): Query<CashMovementMirror> = selectAll { cashMovementId, salesTillId,
      movementType, amount, note, movementTs, movementDay, performedById, performedByName, drained,
      category, title, referenceNo, attachmentsJson, hasPendingPhotos ->
    CashMovementMirror(
      cashMovementId,
      salesTillId,
      movementType,
      amount,
      note,
      movementTs,
      movementDay,
      performedById,
      performedByName,
      drained,
      category,
      title,
      referenceNo,
      attachmentsJson,
      hasPendingPhotos
    )
  }

  /**
   * Looks up one movement by CashMovementId through SelectByIdQuery, using the same 15-column
   * mapping as selectAll; the result has zero rows when the id is absent.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    cashMovementId: String,
    salesTillId: String,
    movementType: String,
    amount: String,
    note: String?,
    movementTs: String,
    movementDay: String,
    performedById: String?,
    performedByName: String?,
    drained: Long,
    category: String?,
    title: String?,
    referenceNo: String?,
    attachmentsJson: String?,
    hasPendingPhotos: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!
    )
  }

  public fun selectById(id: String): Query<CashMovementMirror> = selectById(id) { cashMovementId,
      salesTillId, movementType, amount, note, movementTs, movementDay, performedById,
      performedByName, drained, category, title, referenceNo, attachmentsJson, hasPendingPhotos ->
    CashMovementMirror(
      cashMovementId,
      salesTillId,
      movementType,
      amount,
      note,
      movementTs,
      movementDay,
      performedById,
      performedByName,
      drained,
      category,
      title,
      referenceNo,
      attachmentsJson,
      hasPendingPhotos
    )
  }

  /**
   * Lists the movements of one till, newest MovementTs first; SelectByTillQuery keeps tillId and
   * binds it again on every execution.
   */
  public fun <T : Any> selectByTill(tillId: String, mapper: (
    cashMovementId: String,
    salesTillId: String,
    movementType: String,
    amount: String,
    note: String?,
    movementTs: String,
    movementDay: String,
    performedById: String?,
    performedByName: String?,
    drained: Long,
    category: String?,
    title: String?,
    referenceNo: String?,
    attachmentsJson: String?,
    hasPendingPhotos: Long,
  ) -> T): Query<T> = SelectByTillQuery(tillId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!
    )
  }

  public fun selectByTill(tillId: String): Query<CashMovementMirror> = selectByTill(tillId) {
      cashMovementId, salesTillId, movementType, amount, note, movementTs, movementDay,
      performedById, performedByName, drained, category, title, referenceNo, attachmentsJson,
      hasPendingPhotos ->
    CashMovementMirror(
      cashMovementId,
      salesTillId,
      movementType,
      amount,
      note,
      movementTs,
      movementDay,
      performedById,
      performedByName,
      drained,
      category,
      title,
      referenceNo,
      attachmentsJson,
      hasPendingPhotos
    )
  }

  /**
   * Returns rows with Drained = 0, oldest MovementTs first, capped at limit. With limit 50 and 120
   * pending rows, the first call yields the 50 oldest; once markDrained flags those ids, the next
   * call yields the following 50. In SQLite a negative limit means no cap.
   */
  public fun <T : Any> selectPending(limit: Long, mapper: (
    cashMovementId: String,
    salesTillId: String,
    movementType: String,
    amount: String,
    note: String?,
    movementTs: String,
    movementDay: String,
    performedById: String?,
    performedByName: String?,
    drained: Long,
    category: String?,
    title: String?,
    referenceNo: String?,
    attachmentsJson: String?,
    hasPendingPhotos: Long,
  ) -> T): Query<T> = SelectPendingQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!
    )
  }

  public fun selectPending(limit: Long): Query<CashMovementMirror> = selectPending(limit) {
      cashMovementId, salesTillId, movementType, amount, note, movementTs, movementDay,
      performedById, performedByName, drained, category, title, referenceNo, attachmentsJson,
      hasPendingPhotos ->
    CashMovementMirror(
      cashMovementId,
      salesTillId,
      movementType,
      amount,
      note,
      movementTs,
      movementDay,
      performedById,
      performedByName,
      drained,
      category,
      title,
      referenceNo,
      attachmentsJson,
      hasPendingPhotos
    )
  }

  /**
   * Returns rows whose HasPendingPhotos equals exactly 1, oldest first; a row holding any other
   * nonzero value in that column does not match.
   */
  public fun <T : Any> selectWithPendingPhotos(mapper: (
    cashMovementId: String,
    salesTillId: String,
    movementType: String,
    amount: String,
    note: String?,
    movementTs: String,
    movementDay: String,
    performedById: String?,
    performedByName: String?,
    drained: Long,
    category: String?,
    title: String?,
    referenceNo: String?,
    attachmentsJson: String?,
    hasPendingPhotos: Long,
  ) -> T): Query<T> = Query(1376461517, arrayOf("CashMovementMirror"), driver, "CashMovementMirror.sq",
      "selectWithPendingPhotos", """
  |SELECT CashMovementId, SalesTillId, MovementType, Amount, Note, MovementTs, MovementDay,
  |       PerformedById, PerformedByName, Drained, Category, Title, ReferenceNo, AttachmentsJson,
  |       HasPendingPhotos
  |FROM CashMovementMirror WHERE HasPendingPhotos = 1 ORDER BY MovementTs ASC
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getLong(14)!!
    )
  }

  public fun selectWithPendingPhotos(): Query<CashMovementMirror> = selectWithPendingPhotos {
      cashMovementId, salesTillId, movementType, amount, note, movementTs, movementDay,
      performedById, performedByName, drained, category, title, referenceNo, attachmentsJson,
      hasPendingPhotos ->
    CashMovementMirror(
      cashMovementId,
      salesTillId,
      movementType,
      amount,
      note,
      movementTs,
      movementDay,
      performedById,
      performedByName,
      drained,
      category,
      title,
      referenceNo,
      attachmentsJson,
      hasPendingPhotos
    )
  }

  /**
   * Counts all rows regardless of flags; COUNT(*) yields one non-null row even on an empty table,
   * where it is 0, so the !! holds.
   */
  public fun countAll(): Query<Long> = Query(-235861925, arrayOf("CashMovementMirror"), driver,
      "CashMovementMirror.sq", "countAll", "SELECT COUNT(*) FROM CashMovementMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts the same Drained = 0 set that selectPending pages through, without its limit or
   * ordering.
   */
  public fun countPending(): Query<Long> = Query(352725841, arrayOf("CashMovementMirror"), driver,
      "CashMovementMirror.sq", "countPending", "SELECT COUNT(*) FROM CashMovementMirror WHERE Drained = 0") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Selects only id, till and timestamp of rows that are both drained and free of pending photos;
   * a row drained while photos are still pending stays out until updateAttachments sets
   * HasPendingPhotos to 0. With no ORDER BY, row order is undefined.
   */
  public fun <T : Any> selectDrainedForRetention(mapper: (
    cashMovementId: String,
    salesTillId: String,
    movementTs: String,
  ) -> T): Query<T> = Query(-372505401, arrayOf("CashMovementMirror"), driver,
      "CashMovementMirror.sq", "selectDrainedForRetention",
      "SELECT CashMovementId, SalesTillId, MovementTs FROM CashMovementMirror WHERE Drained = 1 AND HasPendingPhotos = 0") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  /**
   * Wraps the three columns in SelectDrainedForRetention rather than a full CashMovementMirror.
   */
  public fun selectDrainedForRetention(): Query<SelectDrainedForRetention> =
      selectDrainedForRetention { cashMovementId, salesTillId, movementTs ->
    SelectDrainedForRetention(
      cashMovementId,
      salesTillId,
      movementTs
    )
  }

  /**
   * Writes a full row. Under INSERT OR REPLACE, a row that conflicts on a unique key is deleted
   * and replaced, so every column, Drained and HasPendingPhotos included, takes the passed value
   * instead of keeping the stored one; re-inserting a movement with drained = 0 puts it back into
   * selectPending.
   */
  public fun insert(
    id: String,
    tillId: String,
    type: String,
    amount: String,
    note: String?,
    ts: String,
    day: String,
    performedById: String?,
    performedByName: String?,
    drained: Long,
    category: String?,
    title: String?,
    referenceNo: String?,
    attachmentsJson: String?,
    hasPendingPhotos: Long,
  ): QueryResult<Long> {
    // The third argument, 15, is the placeholder count and must match the bind calls below.
    val result = driver.execute(-1572477118, """
        |INSERT OR REPLACE INTO CashMovementMirror(
        |    CashMovementId, SalesTillId, MovementType, Amount, Note, MovementTs, MovementDay,
        |    PerformedById, PerformedByName, Drained, Category, Title, ReferenceNo, AttachmentsJson,
        |    HasPendingPhotos)
        |VALUES (?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?, ?, ?, ?,
        |    ?)
        """.trimMargin(), 15) {
          // Indexes are zero-based and follow the placeholder order; binding null to a nullable
          // column stores SQL NULL.
          bindString(0, id)
          bindString(1, tillId)
          bindString(2, type)
          bindString(3, amount)
          bindString(4, note)
          bindString(5, ts)
          bindString(6, day)
          bindString(7, performedById)
          bindString(8, performedByName)
          // Drained and HasPendingPhotos are bound as integers, so the filters Drained = 0,
          // Drained = 1 and HasPendingPhotos = 1 compare numbers.
          bindLong(9, drained)
          bindString(10, category)
          bindString(11, title)
          bindString(12, referenceNo)
          bindString(13, attachmentsJson)
          bindLong(14, hasPendingPhotos)
        }
    // Runs only after the statement, so re-running listeners see the written row; emitting the
    // table name invalidates every Query registered on CashMovementMirror.
    notifyQueries(-1572477118) { emit ->
      emit("CashMovementMirror")
    }
    // The result carries the driver's count of affected rows.
    return result
  }

  /**
   * Flags a batch of movements as drained in a single UPDATE; ids with no row are ignored, and a
   * repeated id binds twice but changes its row once.
   */
  public fun markDrained(ids: Collection<String>): QueryResult<Long> {
    // Builds one placeholder per id, so three ids give "(?, ?, ?)".
    val idsIndexes = createArguments(count = ids.size)
    // The statement identifier is null because the SQL text changes with ids.size, so no single
    // cached prepared statement fits every call.
    val result = driver.execute(null, """UPDATE CashMovementMirror SET Drained = 1 WHERE CashMovementId IN $idsIndexes""",
        ids.size) {
          // Each id binds at its iteration position, indexes 0 to ids.size - 1, lining up with the
          // placeholders.
          ids.forEachIndexed { index, ids_ ->
              bindString(index, ids_)
          }
        }
    notifyQueries(-393416159) { emit ->
      emit("CashMovementMirror")
    }
    return result
  }

  /**
   * Sets one movement back to Drained = 0, so it reappears in selectPending and countPending and
   * leaves selectDrainedForRetention.
   */
  public fun markPending(id: String): QueryResult<Long> {
    val result = driver.execute(1306366753,
        """UPDATE CashMovementMirror SET Drained = 0 WHERE CashMovementId = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1306366753) { emit ->
      emit("CashMovementMirror")
    }
    return result
  }

  /**
   * Replaces the attachment JSON and the photo flag together for one movement; the parameters come
   * in placeholder order, with id last.
   */
  public fun updateAttachments(
    attachmentsJson: String?,
    hasPendingPhotos: Long,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1499655934, """
        |UPDATE CashMovementMirror
        |SET AttachmentsJson = ?, HasPendingPhotos = ?
        |WHERE CashMovementId = ?
        """.trimMargin(), 3) {
          // Indexes 0 and 1 feed SET and index 2 feeds WHERE, so reordering the parameters means
          // reordering these binds.
          bindString(0, attachmentsJson)
          bindLong(1, hasPendingPhotos)
          bindString(2, id)
        }
    notifyQueries(1499655934) { emit ->
      emit("CashMovementMirror")
    }
    return result
  }

  /**
   * Deletes one movement; an unknown id affects zero rows.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(-497860570, """DELETE FROM CashMovementMirror WHERE CashMovementId = ?""", 1) {
          bindString(0, id)
        }
    // Notification happens even when no row matched, so live queries re-run with unchanged data.
    notifyQueries(-497860570) { emit ->
      emit("CashMovementMirror")
    }
    return result
  }

  /**
   * Keeps id fixed from construction; its listeners attach to the whole CashMovementMirror table,
   * so any write made through this class invalidates it, even a write to another id.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CashMovementMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CashMovementMirror", listener = listener)
    }

    /**
     * Runs on each execution and binds the stored id again, so a re-run after a notification reads
     * the current rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(376561399, """
    |SELECT CashMovementId, SalesTillId, MovementType, Amount, Note, MovementTs, MovementDay,
    |       PerformedById, PerformedByName, Drained, Category, Title, ReferenceNo, AttachmentsJson,
    |       HasPendingPhotos
    |FROM CashMovementMirror WHERE CashMovementId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "CashMovementMirror.sq:selectById"
  }

  /**
   * Follows the SelectByIdQuery pattern for one till: the parameter is fixed per instance, and
   * listeners attach to the whole table.
   */
  private inner class SelectByTillQuery<out T : Any>(
    public val tillId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CashMovementMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CashMovementMirror", listener = listener)
    }

    /**
     * Re-binds tillId and re-sorts newest first on every run, so a row inserted for this till
     * shows up at its MovementTs position after the next notification.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1098587537, """
    |SELECT CashMovementId, SalesTillId, MovementType, Amount, Note, MovementTs, MovementDay,
    |       PerformedById, PerformedByName, Drained, Category, Title, ReferenceNo, AttachmentsJson,
    |       HasPendingPhotos
    |FROM CashMovementMirror WHERE SalesTillId = ? ORDER BY MovementTs DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, tillId)
    }

    override fun toString(): String = "CashMovementMirror.sq:selectByTill"
  }

  /**
   * Holds the page size for selectPending and re-binds it as a Long at index 0 on every execution.
   */
  private inner class SelectPendingQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CashMovementMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CashMovementMirror", listener = listener)
    }

    /**
     * The Drained = 0 filter and ascending order here must stay in step with countPending and
     * markDrained, or paging through pending rows would skip or repeat them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1312098222, """
    |SELECT CashMovementId, SalesTillId, MovementType, Amount, Note, MovementTs, MovementDay,
    |       PerformedById, PerformedByName, Drained, Category, Title, ReferenceNo, AttachmentsJson,
    |       HasPendingPhotos
    |FROM CashMovementMirror WHERE Drained = 0 ORDER BY MovementTs ASC LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "CashMovementMirror.sq:selectPending"
  }
}
