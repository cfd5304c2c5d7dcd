/*
 * Keeps the PromotionMirror table of promotion JSON with a discontinued flag. Reads are exposed as
 * lazy SQLDelight queries, and each write notifies the "PromotionMirror" key so those queries
 * refresh.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class PromotionMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Only rows with IsDiscontinued exactly 0 count as active, and they are returned in ascending
   * PromotionId order.
   */
  public fun selectActivePromotions(): Query<String> = Query(761647336,
      arrayOf("PromotionMirror"), driver, "PromotionMirror.sq", "selectActivePromotions",
      "SELECT Json FROM PromotionMirror WHERE IsDiscontinued = 0 ORDER BY PromotionId ASC") { cursor
      ->
    cursor.getString(0)!!
  }

  public fun countAll(): Query<Long> = Query(1585829000, arrayOf("PromotionMirror"), driver,
      "PromotionMirror.sq", "countAll", "SELECT COUNT(*) FROM PromotionMirror") { cursor ->
    cursor.getLong(0)!!
  }

  public fun selectPromotionIds(): Query<String> = Query(959086887,
      arrayOf("PromotionMirror"), driver, "PromotionMirror.sq", "selectPromotionIds",
      "SELECT PromotionId FROM PromotionMirror") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE replaces a conflicting row as a whole, so the JSON and flag passed here
   * become the stored values.
   */
  public fun upsertPromotion(
    id: String,
    json: String,
    isDiscontinued: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1416848638, """
        |INSERT OR REPLACE INTO PromotionMirror(PromotionId, Json, IsDiscontinued)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, id)
          bindString(1, json)
          bindLong(2, isDiscontinued)
        }
    notifyQueries(1416848638) { emit ->
      emit("PromotionMirror")
    }
    return result
  }

  public fun deletePromotion(id: String): QueryResult<Long> {
    val result = driver.execute(-62897150,
        """DELETE FROM PromotionMirror WHERE PromotionId = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-62897150) { emit ->
      emit("PromotionMirror")
    }
    return result
  }

  /**
   * Clears the table without parameters and notifies listeners once, even when the table was
   * already empty.
   */
  public fun deleteAllPromotions(): QueryResult<Long> {
    val result = driver.execute(-1857447792, """DELETE FROM PromotionMirror""", 0)
    notifyQueries(-1857447792) { emit ->
      emit("PromotionMirror")
    }
    return result
  }
}
