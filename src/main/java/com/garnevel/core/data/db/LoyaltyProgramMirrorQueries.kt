/*
 * Stores each loyalty program as a JSON string with an IsDiscontinued flag in
 * LoyaltyProgramMirror. Both reads are Query objects that listen on that table name. Every write
 * goes through the driver and then calls notifyQueries with the same name, so listening queries
 * re-run after any upsert or delete.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class LoyaltyProgramMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Only rows whose IsDiscontinued is exactly 0 are returned, and the !! throws if a stored Json
   * is null.
   */
  public fun selectActivePrograms(): Query<String> = Query(-270683306,
      arrayOf("LoyaltyProgramMirror"), driver, "LoyaltyProgramMirror.sq", "selectActivePrograms",
      "SELECT Json FROM LoyaltyProgramMirror WHERE IsDiscontinued = 0") { cursor ->
    cursor.getString(0)!!
  }

  public fun countAll(): Query<Long> = Query(1677679927, arrayOf("LoyaltyProgramMirror"), driver,
      "LoyaltyProgramMirror.sq", "countAll", "SELECT COUNT(*) FROM LoyaltyProgramMirror") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsertLoyaltyProgram(
    id: String,
    json: String,
    isDiscontinued: Long,
  ): QueryResult<Long> {
    // INSERT OR REPLACE deletes a conflicting row and inserts the new one rather than failing.
    val result = driver.execute(1445349906,
        """
    |INSERT OR REPLACE INTO LoyaltyProgramMirror(LoyaltyProgramId, Json, IsDiscontinued)
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
      bindString(0, id)
      bindString(1, json)
      bindLong(2, isDiscontinued)
    }
    // Without this, listeners of selectActivePrograms and countAll would keep showing stale
    // results.
    notifyQueries(1445349906) { emit ->
      emit("LoyaltyProgramMirror")
    }
    return result
  }

  public fun deleteAllLoyaltyPrograms(): QueryResult<Long> {
    val result = driver.execute(737524516, """DELETE FROM LoyaltyProgramMirror""", 0)
    notifyQueries(737524516) { emit ->
      emit("LoyaltyProgramMirror")
    }
    return result
  }

  public fun deleteLoyaltyProgram(id: String): QueryResult<Long> {
    val result = driver.execute(1029713294,
        """DELETE FROM LoyaltyProgramMirror WHERE LoyaltyProgramId = ?""", 1) {
      bindString(0, id)
    }
    notifyQueries(1029713294) { emit ->
      emit("LoyaltyProgramMirror")
    }
    return result
  }
}
