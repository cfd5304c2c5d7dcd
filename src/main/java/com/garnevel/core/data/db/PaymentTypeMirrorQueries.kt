/*
 * Reads and writes the PaymentTypeMirror table through a SQLDelight driver. The reads return Query
 * objects tied to that table name. Both writes call notifyQueries with that name once their
 * statement has run, so live queries on the table run again and see the change.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class PaymentTypeMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A row counts as active only when IsDiscontinued is exactly 0. Rows are ordered by Name.
   */
  public fun selectActive(): Query<String> = Query(-350610667, arrayOf("PaymentTypeMirror"), driver, "PaymentTypeMirror.sq", "selectActive",
      "SELECT Json FROM PaymentTypeMirror WHERE IsDiscontinued = 0 ORDER BY Name") { cursor ->
    cursor.getString(0)!!
  }

  public fun selectAll(): Query<String> = Query(-115347470, arrayOf("PaymentTypeMirror"), driver, "PaymentTypeMirror.sq",
      "selectAll", "SELECT Json FROM PaymentTypeMirror ORDER BY Name") { cursor ->
    cursor.getString(0)!!
  }

  public fun countAll(): Query<Long> = Query(-1982989435, arrayOf("PaymentTypeMirror"), driver, "PaymentTypeMirror.sq",
      "countAll", "SELECT COUNT(*) FROM PaymentTypeMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The id, JSON and flag are bound as given, and code and name may be null.
   */
  public fun upsert(
    id: String,
    json: String,
    code: String?,
    name: String?,
    isDiscontinued: Long,
  ): QueryResult<Long> {
    // Under INSERT OR REPLACE, a row that conflicts on a key is removed and replaced whole, not
    // merged.
    val result = driver.execute(-53480606, """
        |INSERT OR REPLACE INTO PaymentTypeMirror(PaymentTypeId, Json, Code, Name, IsDiscontinued)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, json)
          bindString(2, code)
          bindString(3, name)
          bindLong(4, isDiscontinued)
        }
    notifyQueries(-53480606) { emit ->
      emit("PaymentTypeMirror")
    }
    return result
  }

  /**
   * Keeps only the rows whose PaymentTypeId is in ids. For example, with ids a and b, every other
   * row is deleted.
   */
  public fun deleteNotIn(ids: Collection<String>): QueryResult<Long> {
    // Builds one placeholder per id, so three ids give three question marks.
    val idsIndexes = createArguments(count = ids.size)
    // A null identifier is passed because the SQL text varies with the number of ids.
    val result = driver.execute(null, "DELETE FROM PaymentTypeMirror WHERE PaymentTypeId NOT IN $idsIndexes", ids.size) {
          ids.forEachIndexed { index, paymentTypeId ->
              bindString(index, paymentTypeId)
          }
        }
    notifyQueries(-504941030) { emit ->
      emit("PaymentTypeMirror")
    }
    return result
  }
}
