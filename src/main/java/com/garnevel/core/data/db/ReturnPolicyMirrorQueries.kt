/*
 * Keeps return policies as JSON rows in one mirror table, with reads for every row and for the row
 * count, plus upsert and clear. Both writes call notifyQueries on ReturnPolicyMirror, and that
 * makes selectAllReturnPolicies and countAll re-run for anyone observing them.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class ReturnPolicyMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun selectAllReturnPolicies(): Query<String> = Query(-1_444_757_988,
      arrayOf("ReturnPolicyMirror"), driver, "ReturnPolicyMirror.sq", "selectAllReturnPolicies",
      "SELECT Json FROM ReturnPolicyMirror") { cursor ->
    cursor.getString(0)!!
  }

  public fun countAll(): Query<Long> = Query(1_969_804_763, arrayOf("ReturnPolicyMirror"), driver,
      "ReturnPolicyMirror.sq", "countAll", "SELECT COUNT(*) FROM ReturnPolicyMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A conflicting row is replaced as a whole, so the stored Json always matches the last write for
   * that id.
   */
  public fun upsertReturnPolicy(id: String, json: String): QueryResult<Long> {
    val result = driver.execute(-1_719_675_430, """
    |INSERT OR REPLACE INTO ReturnPolicyMirror(ReturnPolicyId, Json)
    |VALUES (?, ?)
    """.trimMargin(), 2) {
          bindString(0, id)
          bindString(1, json)
        }
    notifyQueries(-1_719_675_430) { emit ->
      emit("ReturnPolicyMirror")
    }
    return result
  }

  /**
   * No parameters are bound, hence the count of 0. Listeners are still notified, so observers see
   * the table become empty.
   */
  public fun deleteAllReturnPolicies(): QueryResult<Long> {
    val result = driver.execute(1_958_674_765, """DELETE FROM ReturnPolicyMirror""", 0)
    notifyQueries(1_958_674_765) { emit ->
      emit("ReturnPolicyMirror")
    }
    return result
  }
}
