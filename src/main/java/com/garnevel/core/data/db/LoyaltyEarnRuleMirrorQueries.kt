/*
 * Stores loyalty earn rules as JSON rows with a discontinued flag and returns the active ones in
 * id order. Rows are written one at a time by upsertLoyaltyEarnRule or cleared together by
 * deleteAllLoyaltyEarnRules. Both writes notify listeners on the table, so the two queries re-run.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class LoyaltyEarnRuleMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Only rows with IsDiscontinued exactly 0 count as active, and any other value hides the rule.
   */
  public fun selectActiveLoyaltyEarnRules(): Query<String> = Query(1739194376, arrayOf("LoyaltyEarnRuleMirror"), driver, "LoyaltyEarnRuleMirror.sq",
      "selectActiveLoyaltyEarnRules", "SELECT Json FROM LoyaltyEarnRuleMirror WHERE IsDiscontinued = 0 ORDER BY LoyaltyEarnRuleId ASC") { cursor ->
    cursor.getString(0)!!
  }

  public fun countAll(): Query<Long> = Query(-140082945, arrayOf("LoyaltyEarnRuleMirror"), driver, "LoyaltyEarnRuleMirror.sq",
      "countAll", "SELECT COUNT(*) FROM LoyaltyEarnRuleMirror") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsertLoyaltyEarnRule(
    id: String,
    json: String,
    isDiscontinued: Long,
  ): QueryResult<Long> {
    val result = driver.execute(363743838, """
        |INSERT OR REPLACE INTO LoyaltyEarnRuleMirror(LoyaltyEarnRuleId, Json, IsDiscontinued)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
      bindString(0, id)
      bindString(1, json)
      bindLong(2, isDiscontinued)
    }
    notifyQueries(363743838) { emit ->
      emit("LoyaltyEarnRuleMirror")
    }
    return result
  }

  public fun deleteAllLoyaltyEarnRules(): QueryResult<Long> {
    // Removes every row, discontinued ones included, so countAll reads 0 afterward.
    val result = driver.execute(-1981575390, """DELETE FROM LoyaltyEarnRuleMirror""", 0)
    notifyQueries(-1981575390) { emit ->
      emit("LoyaltyEarnRuleMirror")
    }
    return result
  }
}
