/*
 * Keeps a local SQLite mirror of gold rates, gold buy-back records and their photos, and exposes
 * typed read queries and write statements over it. Each read returns a Query that listens on the
 * one table it reads. Each write runs its SQL through the driver and then calls notifyQueries with
 * that table's name, so live queries on the same table re-run. Buy-backs move from SyncStatus
 * 'PendingPush' to 'Synced' through markDrained, and photos move from Uploaded 0 to 1 through
 * markPhotoUploaded. In every rate lookup, a row with a null StoreId applies to all stores, and a
 * store's own row ranks ahead of it.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import com.garnevel.core.data.db.goldMirror.SelectPendingPush
import com.garnevel.core.data.db.goldMirror.SelectRecent

/**
 * TransacterImpl supplies the driver, notifyQueries and createArguments that every method below
 * relies on.
 */
public class GoldMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the Json of every non-discontinued rate dated exactly on date; SelectBoardForDateQuery
   * describes the store filter and the order. The !! assumes Json is never null, and a null column
   * would throw here.
   */
  public fun selectBoardForDate(date: String, storeId: String?): Query<String> =
      SelectBoardForDateQuery(date, storeId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Yields at most one Json: the newest usable rate for purityCode dated on or before date. The
   * result is empty when no such row exists.
   */
  public fun selectLatestForPurity(
    purityCode: String,
    date: String,
    storeId: String?,
  ): Query<String> = SelectLatestForPurityQuery(purityCode, date, storeId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Yields at most one Json: the first usable rate strictly after date. Together with
   * selectLatestForPurity it covers both sides of a date without overlap.
   */
  public fun selectEarliestOnOrAfterForPurity(
    purityCode: String,
    date: String,
    storeId: String?,
  ): Query<String> = SelectEarliestOnOrAfterForPurityQuery(purityCode, date, storeId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Lists each non-discontinued PurityCode visible to storeId, sorted ascending, with global rows
   * included.
   */
  public fun selectPurityCodes(storeId: String?): Query<String> =
      SelectPurityCodesQuery(storeId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * COUNT(*) always yields exactly one row, and that row is 0 when nothing matches. Global rows
   * are counted along with the store's own rows.
   */
  public fun countRates(storeId: String?): Query<Long> =
      CountRatesQuery(storeId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Columns 0 to 2 are read with !! and must be non-null. DrainedTimestamp and LastSyncError may
   * be null and pass through as is. The mapper lets callers build their own type instead of
   * SelectBuyBackById.
   */
  public fun <T : Any> selectBuyBackById(id: String, mapper: (
    Json: String,
    SyncStatus: String,
    LastSyncDirection: String,
    DrainedTimestamp: String?,
    LastSyncError: String?,
  ) -> T): Query<T> = SelectBuyBackByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * Default overload that packs the five columns into SelectBuyBackById.
   */
  public fun selectBuyBackById(id: String): Query<SelectBuyBackById> = selectBuyBackById(id)
      { Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError ->
    SelectBuyBackById(
      Json,
      SyncStatus,
      LastSyncDirection,
      DrainedTimestamp,
      LastSyncError
    )
  }

  /**
   * A null salesTillId matches buy-backs whose SalesTillId is null. Rows come newest Timestamp
   * first.
   */
  public fun <T : Any> selectByTill(salesTillId: String?, mapper: (
    Json: String,
    SyncStatus: String,
    LastSyncDirection: String,
    DrainedTimestamp: String?,
    LastSyncError: String?,
  ) -> T): Query<T> = SelectByTillQuery(salesTillId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectByTill(salesTillId: String?): Query<SelectByTill> = selectByTill(salesTillId)
      { Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError ->
    SelectByTill(
      Json,
      SyncStatus,
      LastSyncDirection,
      DrainedTimestamp,
      LastSyncError
    )
  }

  /**
   * Returns up to limit buy-backs across all tills, newest Timestamp first.
   */
  public fun <T : Any> selectRecent(limit: Long, mapper: (
    Json: String,
    SyncStatus: String,
    LastSyncDirection: String,
    DrainedTimestamp: String?,
    LastSyncError: String?,
  ) -> T): Query<T> = SelectRecentQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectRecent(limit: Long): Query<SelectRecent> = selectRecent(limit)
      { Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError ->
    SelectRecent(
      Json,
      SyncStatus,
      LastSyncDirection,
      DrainedTimestamp,
      LastSyncError
    )
  }

  /**
   * Reads every buy-back still in 'PendingPush', oldest Timestamp first, so a push sends them in
   * the order they were recorded. The SQL takes no arguments, so a plain Query on
   * GoldBuyBackMirror is built inline instead of an inner class. markFailed leaves SyncStatus
   * unchanged, so failed rows come back on the next call.
   */
  public fun <T : Any> selectPendingPush(mapper: (
    Json: String,
    SyncStatus: String,
    LastSyncDirection: String,
    DrainedTimestamp: String?,
    LastSyncError: String?,
  ) -> T): Query<T> = Query(-1_469_457_810, arrayOf("GoldBuyBackMirror"), driver, "GoldMirror.sq",
      "selectPendingPush",
      "SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError\nFROM GoldBuyBackMirror WHERE SyncStatus = 'PendingPush' ORDER BY Timestamp ASC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectPendingPush(): Query<SelectPendingPush> = selectPendingPush()
      { Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError ->
    SelectPendingPush(
      Json,
      SyncStatus,
      LastSyncDirection,
      DrainedTimestamp,
      LastSyncError
    )
  }

  /**
   * Returns the No values of one till's buy-backs in no stated order. A null salesTillId matches
   * rows that have no till.
   */
  public fun selectNosForTill(salesTillId: String?): Query<String> =
      SelectNosForTillQuery(salesTillId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads photos with Uploaded = 0, oldest CreatedAt first. This includes photos whose upload
   * already failed, because markPhotoFailed leaves Uploaded at 0. LocalPath and LastError may be
   * null, and every other column is read with !!.
   */
  public fun <T : Any> selectPendingPhotos(mapper: (
    PhotoId: String,
    GoldBuyBackId: String,
    Kind: String,
    LocalPath: String?,
    StoreId: String,
    Uploaded: Long,
    Attempts: Long,
    LastError: String?,
    CreatedAt: String,
  ) -> T): Query<T> = Query(883_175_125, arrayOf("GoldBuyBackPhotoMirror"), driver, "GoldMirror.sq",
      "selectPendingPhotos",
      "SELECT PhotoId, GoldBuyBackId, Kind, LocalPath, StoreId, Uploaded, Attempts, LastError, CreatedAt\nFROM GoldBuyBackPhotoMirror WHERE Uploaded = 0 ORDER BY CreatedAt ASC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!
    )
  }

  public fun selectPendingPhotos(): Query<GoldBuyBackPhotoMirror> = selectPendingPhotos()
      { PhotoId, GoldBuyBackId, Kind, LocalPath, StoreId, Uploaded, Attempts, LastError, CreatedAt ->
    GoldBuyBackPhotoMirror(
      PhotoId,
      GoldBuyBackId,
      Kind,
      LocalPath,
      StoreId,
      Uploaded,
      Attempts,
      LastError,
      CreatedAt
    )
  }

  /**
   * Returns every photo of one buy-back whatever its upload state, in no stated order.
   */
  public fun <T : Any> selectPhotosForBuyBack(goldBuyBackId: String, mapper: (
    PhotoId: String,
    GoldBuyBackId: String,
    Kind: String,
    LocalPath: String?,
    StoreId: String,
    Uploaded: Long,
    Attempts: Long,
    LastError: String?,
    CreatedAt: String,
  ) -> T): Query<T> = SelectPhotosForBuyBackQuery(goldBuyBackId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!
    )
  }

  public fun selectPhotosForBuyBack(goldBuyBackId: String): Query<GoldBuyBackPhotoMirror> =
      selectPhotosForBuyBack(goldBuyBackId)
      { PhotoId, GoldBuyBackId, Kind, LocalPath, StoreId, Uploaded, Attempts, LastError,
          CreatedAt ->
    GoldBuyBackPhotoMirror(
      PhotoId,
      GoldBuyBackId,
      Kind,
      LocalPath,
      StoreId,
      Uploaded,
      Attempts,
      LastError,
      CreatedAt
    )
  }

  /**
   * The count falls when markPhotoUploaded sets Uploaded to 1. markPhotoFailed does not change it.
   */
  public fun countPendingPhotos(): Query<Long> = Query(1_975_116_688, arrayOf("GoldBuyBackPhotoMirror"),
      driver, "GoldMirror.sq", "countPendingPhotos",
      "SELECT COUNT(*) FROM GoldBuyBackPhotoMirror WHERE Uploaded = 0") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * On a key conflict, INSERT OR REPLACE deletes the old row and inserts this one, so every column
   * is overwritten, not merged. The read queries only see rows whose isDiscontinued is 0.
   */
  public fun upsertRate(
    id: String,
    json: String,
    date: String,
    purityCode: String,
    storeId: String?,
    quotedAt: String?,
    isDiscontinued: Long,
  ): QueryResult<Long> {
    val result = driver.execute(28_599_574,
        """
    |INSERT OR REPLACE INTO GoldRateMirror(GoldRateId, Json, Date, PurityCode, StoreId, QuotedAt, IsDiscontinued)
    |VALUES (?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, json)
          bindString(2, date)
          bindString(3, purityCode)
          // A null storeId stores a global rate, which every store's lookups will also return.
          bindString(4, storeId)
          bindString(5, quotedAt)
          bindLong(6, isDiscontinued)
        }
    // Rate queries that are being observed, such as a board built on selectBoardForDate, re-run
    // after this notification.
    notifyQueries(28_599_574) { emit ->
      emit("GoldRateMirror")
    }
    return result
  }

  /**
   * Prunes rates dated before the cutoff, but only rows that a newer usable row has superseded.
   * The newer row must be non-discontinued and have the same PurityCode and store, where null and
   * empty StoreId count as equal. It must also have a later Date, or the same Date and a later
   * QuotedAt, with a null QuotedAt counting as earliest. So the newest usable rate per purity and
   * store survives however old it is. Example: one purity has rows on D1 < D2, both before the
   * cutoff and nothing later, so D1 is deleted and D2 is kept.
   */
  public fun deleteRatesOlderThan(date: String): QueryResult<Long> {
    val result = driver.execute(200_096_436,
        """
        |DELETE FROM GoldRateMirror
        |WHERE Date < ?
        |  AND EXISTS (
        |    SELECT 1 FROM GoldRateMirror newer
        |    WHERE newer.PurityCode = GoldRateMirror.PurityCode
        |      AND IFNULL(newer.StoreId, '') = IFNULL(GoldRateMirror.StoreId, '')
        |      AND newer.IsDiscontinued = 0
        |      AND (newer.Date > GoldRateMirror.Date
        |        OR (newer.Date = GoldRateMirror.Date AND IFNULL(newer.QuotedAt, '') > IFNULL(GoldRateMirror.QuotedAt, '')))
        |  )
        """.trimMargin(), 1) {
          // Date is compared as text, so the cutoff must use the same lexically sortable format as
          // the stored Date values.
          bindString(0, date)
        }
    notifyQueries(200_096_436) { emit ->
      emit("GoldRateMirror")
    }
    return result
  }

  /**
   * Replaces the whole row, sync fields included. The caller must pass the current SyncStatus and
   * LastSyncDirection, or those values are lost.
   */
  public fun upsertBuyBack(
    id: String,
    json: String,
    no: String?,
    date: String?,
    salesTillId: String?,
    status: String?,
    totalAmount: String?,
    timestamp: String?,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ): QueryResult<Long> {
    val result = driver.execute(867_481_751,
        """
        |INSERT OR REPLACE INTO GoldBuyBackMirror(
        |    GoldBuyBackId, Json, No, Date, SalesTillId, Status, TotalAmount, Timestamp,
        |    SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?)
        """.trimMargin(), 12) {
          bindString(0, id)
          bindString(1, json)
          bindString(2, no)
          bindString(3, date)
          bindString(4, salesTillId)
          bindString(5, status)
          bindString(6, totalAmount)
          bindString(7, timestamp)
          // 'PendingPush' here places the row in selectPendingPush.
          bindString(8, syncStatus)
          bindString(9, lastSyncDirection)
          bindString(10, drainedTimestamp)
          bindString(11, lastSyncError)
        }
    notifyQueries(867_481_751) { emit ->
      emit("GoldBuyBackMirror")
    }
    return result
  }

  /**
   * Marks a batch as pushed: SyncStatus becomes 'Synced', LastSyncDirection becomes 'Push',
   * DrainedTimestamp is set and any earlier error is cleared. These rows then drop out of
   * selectPendingPush. Ids that are not in the table match nothing.
   */
  public fun markDrained(drainedTimestamp: String?, ids: Collection<String>): QueryResult<Long> {
    // createArguments builds one placeholder per id. For example, three ids give (?, ?, ?), so the
    // statement takes 1 + 3 = 4 arguments.
    val idsIndexes = createArguments(count = ids.size)
    // The identifier is null because the SQL text changes with the number of ids, so the driver
    // prepares a fresh statement each time instead of caching one.
    val result = driver.execute(null, """
        |UPDATE GoldBuyBackMirror
        |SET SyncStatus = 'Synced', LastSyncDirection = 'Push', DrainedTimestamp = ?, LastSyncError = NULL
        |WHERE GoldBuyBackId IN $idsIndexes
        """.trimMargin(), 1 + ids.size) {
      // The timestamp placeholder comes before the IN list in the SQL, so it takes index 0 and the
      // ids are bound from index 1 onward.
      bindString(0, drainedTimestamp)
      var parameterIndex = 1
      ids.forEach { ids_ ->
        bindString(parameterIndex++, ids_)
      }
    }
    notifyQueries(-1_804_190_845) { emit ->
      emit("GoldBuyBackMirror")
    }
    return result
  }

  /**
   * Records an error on a batch without touching SyncStatus, so 'PendingPush' rows stay pending
   * and are read again. A null error clears the field.
   */
  public fun markFailed(error: String?, ids: Collection<String>): QueryResult<Long> {
    val idsIndexes = createArguments(count = ids.size)
    // Uses the same layout as markDrained: argument 0 is the error and the ids follow from index
    // 1.
    val result = driver.execute(null, "UPDATE GoldBuyBackMirror SET LastSyncError = ? WHERE GoldBuyBackId IN $idsIndexes", 1 + ids.size) {
      bindString(0, error)
      var parameterIndex = 1
      ids.forEach { ids_ ->
        bindString(parameterIndex++, ids_)
      }
    }
    notifyQueries(953_430_993) { emit ->
      emit("GoldBuyBackMirror")
    }
    return result
  }

  /**
   * Adds a photo awaiting upload, with StoreId set to an empty string, Uploaded and Attempts set
   * to 0 and LastError set to NULL. Because of INSERT OR REPLACE, inserting an existing PhotoId
   * again resets its attempts and its upload state.
   */
  public fun insertPhoto(
    id: String,
    goldBuyBackId: String,
    kind: String,
    localPath: String?,
    createdAt: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_366_550_898,
        """
        |INSERT OR REPLACE INTO GoldBuyBackPhotoMirror(
        |    PhotoId, GoldBuyBackId, Kind, LocalPath, StoreId, Uploaded, Attempts, LastError, CreatedAt)
        |VALUES (?, ?, ?, ?, '', 0, 0, NULL, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, goldBuyBackId)
          bindString(2, kind)
          bindString(3, localPath)
          bindString(4, createdAt)
        }
    notifyQueries(1_366_550_898) { emit ->
      emit("GoldBuyBackPhotoMirror")
    }
    return result
  }

  /**
   * Completes an upload. It stores the store id, drops LocalPath, sets Uploaded to 1 and clears
   * LastError, which removes the photo from selectPendingPhotos and countPendingPhotos. An unknown
   * id updates no rows.
   */
  public fun markPhotoUploaded(storeId: String, id: String): QueryResult<Long> {
    val result = driver.execute(-639_803_234,
        """
        |UPDATE GoldBuyBackPhotoMirror
        |SET StoreId = ?, LocalPath = NULL, Uploaded = 1, LastError = NULL
        |WHERE PhotoId = ?
        """.trimMargin(), 2) {
          bindString(0, storeId)
          bindString(1, id)
        }
    notifyQueries(-639_803_234) { emit ->
      emit("GoldBuyBackPhotoMirror")
    }
    return result
  }

  /**
   * Counts one more failed try and stores the error, while Uploaded stays 0 so the photo is still
   * returned as pending. For example, a photo that fails twice goes from Attempts 0 to 2. This
   * statement applies no cap on attempts.
   */
  public fun markPhotoFailed(error: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-1_302_147_589,
        """UPDATE GoldBuyBackPhotoMirror SET Attempts = Attempts + 1, LastError = ? WHERE PhotoId = ?""",
        2) {
          bindString(0, error)
          bindString(1, id)
        }
    notifyQueries(-1_302_147_589) { emit ->
      emit("GoldBuyBackPhotoMirror")
    }
    return result
  }

  /**
   * Backs selectBoardForDate. Its listeners are registered on GoldRateMirror, so upsertRate and
   * deleteRatesOlderThan make it re-run.
   */
  private inner class SelectBoardForDateQuery<out T : Any>(
    public val date: String,
    public val storeId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("GoldRateMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("GoldRateMirror", listener = listener)
    }

    /**
     * The operator is chosen at run time. With a storeId the filter is StoreId IS NULL OR StoreId
     * = ?, which returns global and store rows. With null it becomes StoreId IS ? bound to null,
     * so only global rows match. Within a purity, (StoreId IS NULL) sorts 0 before 1, so the
     * store's own row comes before the global one, and then the newest QuotedAt comes first.
     * Several rows per purity can come back, with the preferred row first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT Json FROM GoldRateMirror
    |WHERE Date = ? AND IsDiscontinued = 0 AND (StoreId IS NULL OR StoreId ${ if (storeId == null) "IS" else "=" } ?)
    |ORDER BY PurityCode ASC, (StoreId IS NULL) ASC, QuotedAt DESC
    """.trimMargin(), mapper, 2) {
      bindString(0, date)
      bindString(1, storeId)
    }

    override fun toString(): String = "GoldMirror.sq:selectBoardForDate"
  }

  private inner class SelectLatestForPurityQuery<out T : Any>(
    public val purityCode: String,
    public val date: String,
    public val storeId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("GoldRateMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("GoldRateMirror", listener = listener)
    }

    /**
     * Sorting by Date first means the latest date on or before the given one wins. Only then does
     * a store row beat a global row, and then the latest QuotedAt wins, and LIMIT 1 keeps that
     * single row. Example: a global row on D2 and a store row on D1, both within range, yield the
     * D2 global row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT Json FROM GoldRateMirror
    |WHERE PurityCode = ? AND Date <= ? AND IsDiscontinued = 0
    |  AND (StoreId IS NULL OR StoreId ${ if (storeId == null) "IS" else "=" } ?)
    |ORDER BY Date DESC, (StoreId IS NULL) ASC, QuotedAt DESC LIMIT 1
    """.trimMargin(), mapper, 3) {
      bindString(0, purityCode)
      bindString(1, date)
      bindString(2, storeId)
    }

    override fun toString(): String = "GoldMirror.sq:selectLatestForPurity"
  }

  private inner class SelectEarliestOnOrAfterForPurityQuery<out T : Any>(
    public val purityCode: String,
    public val date: String,
    public val storeId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("GoldRateMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("GoldRateMirror", listener = listener)
    }

    /**
     * Mirrors the latest lookup with Date > ? and ascending Date, so the first date after the
     * given one is chosen. Ties on that date are broken by store first and then by newest
     * QuotedAt.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT Json FROM GoldRateMirror
    |WHERE PurityCode = ? AND Date > ? AND IsDiscontinued = 0
    |  AND (StoreId IS NULL OR StoreId ${ if (storeId == null) "IS" else "=" } ?)
    |ORDER BY Date ASC, (StoreId IS NULL) ASC, QuotedAt DESC LIMIT 1
    """.trimMargin(), mapper, 3) {
      bindString(0, purityCode)
      bindString(1, date)
      bindString(2, storeId)
    }

    override fun toString(): String = "GoldMirror.sq:selectEarliestOnOrAfterForPurity"
  }

  private inner class SelectPurityCodesQuery<out T : Any>(
    public val storeId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("GoldRateMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("GoldRateMirror", listener = listener)
    }

    /**
     * DISTINCT merges a purity's global and store rows into one code.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT DISTINCT PurityCode FROM GoldRateMirror
    |WHERE IsDiscontinued = 0 AND (StoreId IS NULL OR StoreId ${ if (storeId == null) "IS" else "=" } ?)
    |ORDER BY PurityCode ASC
    """.trimMargin(), mapper, 1) {
      bindString(0, storeId)
    }

    override fun toString(): String = "GoldMirror.sq:selectPurityCodes"
  }

  private inner class CountRatesQuery<out T : Any>(
    public val storeId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("GoldRateMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("GoldRateMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT COUNT(*) FROM GoldRateMirror
    |WHERE IsDiscontinued = 0 AND (StoreId IS NULL OR StoreId ${ if (storeId == null) "IS" else "=" } ?)
    """.trimMargin(), mapper, 1) {
      bindString(0, storeId)
    }

    override fun toString(): String = "GoldMirror.sq:countRates"
  }

  private inner class SelectBuyBackByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("GoldBuyBackMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("GoldBuyBackMirror", listener = listener)
    }

    /**
     * The SQL text never varies, so a fixed identifier lets the driver cache the prepared
     * statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_581_066_468,
        """
    |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
    |FROM GoldBuyBackMirror WHERE GoldBuyBackId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "GoldMirror.sq:selectBuyBackById"
  }

  private inner class SelectByTillQuery<out T : Any>(
    public val salesTillId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("GoldBuyBackMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("GoldBuyBackMirror", listener = listener)
    }

    /**
     * A null salesTillId switches the operator to IS, because SalesTillId = NULL never matches in
     * SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
    |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
    |FROM GoldBuyBackMirror WHERE SalesTillId ${ if (salesTillId == null) "IS" else "=" } ?
    |ORDER BY Timestamp DESC
    """.trimMargin(), mapper, 1) {
      bindString(0, salesTillId)
    }

    override fun toString(): String = "GoldMirror.sq:selectByTill"
  }

  private inner class SelectRecentQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("GoldBuyBackMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("GoldBuyBackMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(754_284_318,
        """
    |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
    |FROM GoldBuyBackMirror ORDER BY Timestamp DESC LIMIT ?
    """.trimMargin(), mapper, 1) {
      // limit is bound as a Long, and in SQLite a negative LIMIT returns all rows.
      bindLong(0, limit)
    }

    override fun toString(): String = "GoldMirror.sq:selectRecent"
  }

  private inner class SelectNosForTillQuery<out T : Any>(
    public val salesTillId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("GoldBuyBackMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("GoldBuyBackMirror", listener = listener)
    }

    /**
     * No IS NOT NULL keeps the !! in selectNosForTill from throwing on buy-backs that have no
     * number.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT No FROM GoldBuyBackMirror WHERE SalesTillId ${ if (salesTillId == null) "IS"
        else "=" } ? AND No IS NOT NULL""", mapper, 1) {
      bindString(0, salesTillId)
    }

    override fun toString(): String = "GoldMirror.sq:selectNosForTill"
  }

  private inner class SelectPhotosForBuyBackQuery<out T : Any>(
    public val goldBuyBackId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("GoldBuyBackPhotoMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("GoldBuyBackPhotoMirror", listener = listener)
    }

    /**
     * The filter is only GoldBuyBackId, so photos come back in whatever order SQLite returns them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(398_056_424,
        """
    |SELECT PhotoId, GoldBuyBackId, Kind, LocalPath, StoreId, Uploaded, Attempts, LastError, CreatedAt
    |FROM GoldBuyBackPhotoMirror WHERE GoldBuyBackId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, goldBuyBackId)
    }

    override fun toString(): String = "GoldMirror.sq:selectPhotosForBuyBack"
  }
}
