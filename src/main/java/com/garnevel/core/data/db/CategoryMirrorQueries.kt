/*
 * Reads and writes the CategoryMirror table through a SqlDriver: reads return SQLDelight Query
 * objects mapped from the first column, and writes execute directly. Each write then notifies
 * listeners of "CategoryMirror" so that queries on that table re-run.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class CategoryMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Only rows with IsDiscontinued equal to 0 are returned, ordered by Name.
   */
  public fun selectActive(): Query<String> = Query(1_589_220_583, arrayOf("CategoryMirror"),
      driver, "CategoryMirror.sq", "selectActive",
      "SELECT Json FROM CategoryMirror WHERE IsDiscontinued = 0 ORDER BY Name") { cursor ->
    cursor.getString(0)!!
  }

  public fun selectAll(): Query<String> = Query(743_249_760, arrayOf("CategoryMirror"), driver,
      "CategoryMirror.sq", "selectAll", "SELECT Json FROM CategoryMirror ORDER BY Name") { cursor ->
    cursor.getString(0)!!
  }

  public fun countAll(): Query<Long> = Query(-708_366_761, arrayOf("CategoryMirror"), driver,
      "CategoryMirror.sq", "countAll", "SELECT COUNT(*) FROM CategoryMirror") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(
    id: String,
    json: String,
    name: String?,
    isDiscontinued: Long,
  ): QueryResult<Long> {
    // INSERT OR REPLACE replaces a row whose key conflicts instead of failing.
    val result = driver.execute(-1_799_638_348,
        """
        |INSERT OR REPLACE INTO CategoryMirror(CategoryId, Json, Name, IsDiscontinued)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, json)
          // A null name is bound as SQL NULL.
          bindString(2, name)
          bindLong(3, isDiscontinued)
        }
    // Notification follows the execute, so listeners see the new row when they refresh.
    notifyQueries(-1_799_638_348) { emit ->
      emit("CategoryMirror")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // This call takes no bind parameters and removes every row.
    val result = driver.execute(2_100_515_921, """DELETE FROM CategoryMirror""", 0)
    notifyQueries(2_100_515_921) { emit ->
      emit("CategoryMirror")
    }
    return result
  }
}
