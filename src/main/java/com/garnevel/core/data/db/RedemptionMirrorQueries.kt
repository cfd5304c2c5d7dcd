/*
 * Stores JSON snapshots of coupon usages and promotion redemptions in two mirror tables and reads
 * them back through SQLDelight. Read methods return Query objects that run their SQL only when
 * executed, and each maps the first column to a non-null String or Long. Write methods run INSERT
 * OR REPLACE and then call notifyQueries for the table they changed. Each Query registers
 * listeners on the one table it reads, so a coupon upsert re-runs every CouponUsageMirror query
 * but none of the PromotionRedemptionMirror ones.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class RedemptionMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper runs once per returned row, so an unknown id gives an empty result rather than a
   * null string; the !! only throws if a stored Json value is NULL.
   */
  public fun selectCouponUsageById(id: String): Query<String> = SelectCouponUsageByIdQuery(id) {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * Built with the generic Query and a table list, so listeners follow CouponUsageMirror like the
   * private query classes do. COUNT(*) always yields exactly one row, so getLong is never null
   * here, and an empty table gives 0.
   */
  public fun countCouponUsages(): Query<Long> = Query(-1_183_321_099, arrayOf("CouponUsageMirror"),
      driver, "RedemptionMirror.sq", "countCouponUsages", "SELECT COUNT(*) FROM CouponUsageMirror")
      {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Several usages can share a receipt, so this can return many JSON strings, or none.
   */
  public fun selectCouponUsagesByReceipt(receiptId: String): Query<String> =
      SelectCouponUsagesByReceiptQuery(receiptId) {
      cursor ->
    cursor.getString(0)!!
  }

  public fun countCouponUsagesByCoupon(couponId: String): Query<Long> =
      CountCouponUsagesByCouponQuery(couponId) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Both columns are compared as exact strings, so usedOn must be written in the same form that
   * upsertCouponUsage stored; a value with a different format will count 0.
   */
  public fun countCouponUsagesByCouponOnDate(couponId: String, usedOn: String): Query<Long> =
      CountCouponUsagesByCouponOnDateQuery(couponId, usedOn) { cursor ->
    cursor.getLong(0)!!
  }

  public fun selectPromotionRedemptionById(id: String): Query<String> =
      SelectPromotionRedemptionByIdQuery(id) {
      cursor ->
    cursor.getString(0)!!
  }

  public fun countPromotionRedemptions(): Query<Long> =
      Query(-1_755_417_790, arrayOf("PromotionRedemptionMirror"), driver, "RedemptionMirror.sq",
      "countPromotionRedemptions", "SELECT COUNT(*) FROM PromotionRedemptionMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * If a row conflicts on a unique key, SQLite deletes it and inserts this one, so all five
   * columns are rewritten, not merged.
   */
  public fun upsertCouponUsage(
    id: String,
    json: String,
    couponId: String,
    usedOn: String,
    receiptId: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_735_143_686,
        """
    |INSERT OR REPLACE INTO CouponUsageMirror(CouponUsageId, Json, CouponId, UsedOn, ReceiptId)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
          // Bind indices start at 0 and must follow the order of the ? placeholders and the column
          // list above.
          bindString(0, id)
          bindString(1, json)
          bindString(2, couponId)
          bindString(3, usedOn)
          bindString(4, receiptId)
        }
    // This runs after the write so that listening queries re-read and see the new row. Without it,
    // observers of CouponUsageMirror would keep showing stale results.
    notifyQueries(-1_735_143_686) { emit ->
      emit("CouponUsageMirror")
    }
    return result
  }

  public fun upsertPromotionRedemption(id: String, json: String): QueryResult<Long> {
    val result = driver.execute(-271_501_811, """
    |INSERT OR REPLACE INTO PromotionRedemptionMirror(PromotionRedemptionId, Json)
    |VALUES (?, ?)
    """.trimMargin(), 2) {
          bindString(0, id)
          bindString(1, json)
        }
    notifyQueries(-271_501_811) { emit ->
      emit("PromotionRedemptionMirror")
    }
    return result
  }

  /**
   * It is an inner class so it can use the outer driver. Registering on the table name ties it to
   * the notifyQueries calls in upsertCouponUsage.
   */
  private inner class SelectCouponUsageByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CouponUsageMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CouponUsageMirror", listener = listener)
    }

    /**
     * The id is bound on every execute, so each re-run after a notification repeats the same
     * lookup.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(354_206_335,
        """SELECT Json FROM CouponUsageMirror WHERE CouponUsageId = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "RedemptionMirror.sq:selectCouponUsageById"
  }

  private inner class SelectCouponUsagesByReceiptQuery<out T : Any>(
    public val receiptId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CouponUsageMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CouponUsageMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-493_239_429,
        """SELECT Json FROM CouponUsageMirror WHERE ReceiptId = ?""", mapper, 1) {
      bindString(0, receiptId)
    }

    override fun toString(): String = "RedemptionMirror.sq:selectCouponUsagesByReceipt"
  }

  private inner class CountCouponUsagesByCouponQuery<out T : Any>(
    public val couponId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CouponUsageMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CouponUsageMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_859_815_026,
        """SELECT COUNT(*) FROM CouponUsageMirror WHERE CouponId = ?""", mapper, 1) {
      bindString(0, couponId)
    }

    override fun toString(): String = "RedemptionMirror.sq:countCouponUsagesByCoupon"
  }

  private inner class CountCouponUsagesByCouponOnDateQuery<out T : Any>(
    public val couponId: String,
    public val usedOn: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CouponUsageMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CouponUsageMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(31_571_775,
        """SELECT COUNT(*) FROM CouponUsageMirror WHERE CouponId = ? AND UsedOn = ?""", mapper, 2) {
      bindString(0, couponId)
      bindString(1, usedOn)
    }

    override fun toString(): String = "RedemptionMirror.sq:countCouponUsagesByCouponOnDate"
  }

  /**
   * This listens only on PromotionRedemptionMirror, so it is refreshed by
   * upsertPromotionRedemption and not by coupon writes.
   */
  private inner class SelectPromotionRedemptionByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("PromotionRedemptionMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("PromotionRedemptionMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_653_201_646,
        """SELECT Json FROM PromotionRedemptionMirror WHERE PromotionRedemptionId = ?""", mapper, 1)
        {
      bindString(0, id)
    }

    override fun toString(): String = "RedemptionMirror.sq:selectPromotionRedemptionById"
  }
}
