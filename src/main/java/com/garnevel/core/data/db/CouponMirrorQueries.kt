/*
 * Runs SQL against the CouponMirror table through a SqlDriver. The select queries return either
 * the stored Json column as strings or a row count. Each write calls the driver and then notifies
 * listeners registered under the CouponMirror table name. Every query built here listens on that
 * same name, so any live query is told to refresh after an upsert or delete.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class CouponMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the Json of at most one coupon whose code matches while ignoring ASCII case, for
   * example "ab12" also matches "AB12". The !! throws if the stored Json is null.
   */
  public fun selectCouponByCode(code: String?): Query<String> =
      SelectCouponByCodeQuery(code) { cursor ->
    cursor.getString(0)!!
  }

  public fun selectAllCoupons(): Query<String> = Query(318243125,
      arrayOf("CouponMirror"), driver, "CouponMirror.sq", "selectAllCoupons",
      "SELECT Json FROM CouponMirror") { cursor ->
    cursor.getString(0)!!
  }

  public fun countAll(): Query<Long> = Query(-1620003329, arrayOf("CouponMirror"), driver,
      "CouponMirror.sq", "countAll", "SELECT COUNT(*) FROM CouponMirror") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsertCoupon(
    id: String,
    json: String,
    code: String?,
  ): QueryResult<Long> {
    // SQLite deletes any existing row that conflicts on a primary or unique key and inserts the
    // new one, so upserting twice with the same key leaves one row.
    val result = driver.execute(-519760990,
        """INSERT OR REPLACE INTO CouponMirror(CouponId, Json, Code)
        |VALUES (?, ?, ?)""".trimMargin(), 3) {
          bindString(0, id)
          bindString(1, json)
          bindString(2, code)
        }
    // Notification comes after the write, so listeners re-query data that already includes the
    // change.
    notifyQueries(-519760990) { emit ->
      emit("CouponMirror")
    }
    return result
  }

  public fun deleteAllCoupons(): QueryResult<Long> {
    // Removes every coupon row, and the returned result carries the driver's count of affected
    // rows.
    val result = driver.execute(-1529773276, """DELETE FROM CouponMirror""", 0)
    notifyQueries(-1529773276) { emit ->
      emit("CouponMirror")
    }
    return result
  }

  public fun deleteCoupon(id: String): QueryResult<Long> {
    val result = driver.execute(11023134, """DELETE FROM CouponMirror WHERE CouponId = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(11023134) { emit ->
      emit("CouponMirror")
    }
    return result
  }

  private inner class SelectCouponByCodeQuery<out T : Any>(
    public val code: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CouponMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CouponMirror", listener = listener)
    }

    // A null code has to be matched with IS, since "= NULL" never matches.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Json FROM CouponMirror WHERE Code ${ if (code == null) "IS" else "=" } ? COLLATE NOCASE LIMIT 1""",
        mapper, 1) {
      bindString(0, code)
    }

    override fun toString(): String = "CouponMirror.sq:selectCouponByCode"
  }
}
