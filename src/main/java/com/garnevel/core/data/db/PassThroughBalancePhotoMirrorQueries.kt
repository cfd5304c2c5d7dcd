/*
 * Keeps balance-check photos in PassThroughBalancePhotoMirror and tracks whether each one has been
 * sent. insert records a photo; with uploaded = 0 it joins the set that selectPending and
 * countPending read, and markUploaded later sets Uploaded to 1, which takes it out of that set.
 * selectForSupplierOnDay and countForSupplierOnDay look photos up by supplier and day whether they
 * are uploaded or not. The two parameterised lookups run through private Query subclasses that
 * keep their arguments, bind them on each run and listen on the table that both writes notify, so
 * observers run again after any insert or markUploaded.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries over the pass-through balance-check photos kept on the device until uploaded.
 */
public class PassThroughBalancePhotoMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Photos not uploaded yet, oldest first.
   */
  public fun <T : Any> selectPending(mapper: (
    photoId: String,
    supplierId: String,
    supplierName: String,
    photoDay: String,
    takenAtTs: String,
    localPath: String?,
    storeId: String,
    declaredBalance: String?,
    note: String?,
    capturedById: String?,
    capturedByName: String?,
    salesTillId: String?,
    tillNo: String?,
    uploaded: Long,
    isTillClosing: Long,
  ) -> T): Query<T> = Query(1137708964, arrayOf("PassThroughBalancePhotoMirror"), driver, "PassThroughBalancePhotoMirror.sq",
      "selectPending", """
      |SELECT PhotoId, SupplierId, SupplierName, PhotoDay, TakenAtTs, LocalPath, StoreId, DeclaredBalance, Note,
      |    CapturedById, CapturedByName, SalesTillId, TillNo, Uploaded, IsTillClosing
      |FROM PassThroughBalancePhotoMirror
      |WHERE Uploaded = 0
      |ORDER BY TakenAtTs ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13)!!,
      cursor.getLong(14)!!
    )
  }

  /**
   * Rows map into PassThroughBalancePhotoMirror through its constructor, whose parameters follow
   * the fifteen selected columns. PhotoId, SupplierId, SupplierName, PhotoDay, TakenAtTs, StoreId,
   * Uploaded and IsTillClosing are read with !!, so a NULL in any of them throws.
   */
  public fun selectPending(): Query<PassThroughBalancePhotoMirror> = selectPending(::PassThroughBalancePhotoMirror)

  /**
   * The mapper reads columns by index 0 to 14, so it relies on the SELECT in
   * SelectForSupplierOnDayQuery keeping the same column order as selectPending.
   */
  public fun <T : Any> selectForSupplierOnDay(supplierId: String, photoDay: String, mapper: (
    photoId: String,
    supplierId: String,
    supplierName: String,
    photoDay: String,
    takenAtTs: String,
    localPath: String?,
    storeId: String,
    declaredBalance: String?,
    note: String?,
    capturedById: String?,
    capturedByName: String?,
    salesTillId: String?,
    tillNo: String?,
    uploaded: Long,
    isTillClosing: Long,
  ) -> T): Query<T> = SelectForSupplierOnDayQuery(supplierId, photoDay) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13)!!,
      cursor.getLong(14)!!
    )
  }

  /**
   * Returns every photo for the supplier on that day, oldest TakenAtTs first, including photos
   * already uploaded.
   */
  public fun selectForSupplierOnDay(supplierId: String, photoDay: String): Query<PassThroughBalancePhotoMirror> = selectForSupplierOnDay(supplierId, photoDay, ::PassThroughBalancePhotoMirror)

  /**
   * Counts every photo for the supplier on that day, uploaded or not. With no match, COUNT(*)
   * still returns one row holding 0.
   */
  public fun countForSupplierOnDay(supplierId: String, photoDay: String): Query<Long> = CountForSupplierOnDayQuery(supplierId, photoDay) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Uses the same Uploaded = 0 filter as selectPending, so its value equals the number of rows
   * selectPending would return at that moment.
   */
  public fun countPending(): Query<Long> = Query(154657215, arrayOf("PassThroughBalancePhotoMirror"), driver, "PassThroughBalancePhotoMirror.sq",
      "countPending", "SELECT COUNT(*) FROM PassThroughBalancePhotoMirror WHERE Uploaded = 0") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(
    photoId: String,
    supplierId: String,
    supplierName: String,
    photoDay: String,
    takenAtTs: String,
    localPath: String?,
    storeId: String,
    declaredBalance: String?,
    note: String?,
    capturedById: String?,
    capturedByName: String?,
    salesTillId: String?,
    tillNo: String?,
    uploaded: Long,
    isTillClosing: Long,
  ): QueryResult<Long> {
    // On a key conflict INSERT OR REPLACE rewrites the whole row, so inserting a photo again with
    // uploaded = 0 puts it back into the pending set even after markUploaded has run.
    val result = driver.execute(837060656, """
        |INSERT OR REPLACE INTO PassThroughBalancePhotoMirror(
        |    PhotoId, SupplierId, SupplierName, PhotoDay, TakenAtTs, LocalPath, StoreId, DeclaredBalance, Note,
        |    CapturedById, CapturedByName, SalesTillId, TillNo, Uploaded, IsTillClosing)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          bindString(0, photoId)
          bindString(1, supplierId)
          bindString(2, supplierName)
          bindString(3, photoDay)
          bindString(4, takenAtTs)
          bindString(5, localPath)
          bindString(6, storeId)
          bindString(7, declaredBalance)
          bindString(8, note)
          bindString(9, capturedById)
          bindString(10, capturedByName)
          bindString(11, salesTillId)
          bindString(12, tillNo)
          // Uploaded and IsTillClosing are bound as whole numbers; the queries in this class
          // compare Uploaded with 0, and markUploaded sets it to 1.
          bindLong(13, uploaded)
          bindLong(14, isTillClosing)
        }
    notifyQueries(837060656) { emit ->
      emit("PassThroughBalancePhotoMirror")
    }
    return result
  }

  public fun markUploaded(storeId: String, photoId: String): QueryResult<Long> {
    // Sets Uploaded to 1 and overwrites StoreId in one statement, so after the upload the row
    // holds the storeId given here rather than the one inserted. The result is 0 when no row has
    // that PhotoId.
    val result = driver.execute(-1400996732, "UPDATE PassThroughBalancePhotoMirror SET Uploaded = 1, StoreId = ? WHERE PhotoId = ?", 2) {
          bindString(0, storeId)
          bindString(1, photoId)
        }
    notifyQueries(-1400996732) { emit ->
      emit("PassThroughBalancePhotoMirror")
    }
    return result
  }

  /**
   * Keeps the supplier and day, so every run of the query, including runs after a notification,
   * binds the same two values.
   */
  private inner class SelectForSupplierOnDayQuery<out T : Any>(
    public val supplierId: String,
    public val photoDay: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on this table name is what lets notifyQueries("PassThroughBalancePhotoMirror") in
     * insert and markUploaded reach this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PassThroughBalancePhotoMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PassThroughBalancePhotoMirror", listener = listener)
    }

    /**
     * The 2 passed is the placeholder count. The binder puts supplierId at index 0 and photoDay at
     * index 1, the same order as in the WHERE clause.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(559349019, """
        |SELECT PhotoId, SupplierId, SupplierName, PhotoDay, TakenAtTs, LocalPath, StoreId, DeclaredBalance, Note,
        |    CapturedById, CapturedByName, SalesTillId, TillNo, Uploaded, IsTillClosing
        |FROM PassThroughBalancePhotoMirror
        |WHERE SupplierId = ? AND PhotoDay = ?
        |ORDER BY TakenAtTs ASC
        """.trimMargin(), mapper, 2) {
      bindString(0, supplierId)
      bindString(1, photoDay)
    }

    override fun toString(): String = "PassThroughBalancePhotoMirror.sq:selectForSupplierOnDay"
  }

  /**
   * Filters the same way as SelectForSupplierOnDayQuery but returns a single row with the count,
   * so its mapper reads only column 0.
   */
  private inner class CountForSupplierOnDayQuery<out T : Any>(
    public val supplierId: String,
    public val photoDay: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PassThroughBalancePhotoMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PassThroughBalancePhotoMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2108008096, "SELECT COUNT(*) FROM PassThroughBalancePhotoMirror WHERE SupplierId = ? AND PhotoDay = ?", mapper, 2) {
      bindString(0, supplierId)
      bindString(1, photoDay)
    }

    override fun toString(): String = "PassThroughBalancePhotoMirror.sq:countForSupplierOnDay"
  }
}
