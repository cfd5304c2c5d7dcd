/*
 * Reads and writes the EmployeeMirror table through a SqlDriver. Selects return Json, ids or a
 * count as Query objects. upsert and deleteById run immediately and then notify the EmployeeMirror
 * table key, so listeners of this class's queries, including the PIN lookup, are told to re-run.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class EmployeeMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields at most one Json, and the !! throws if that column is NULL.
   */
  public fun selectByPin(pin: String?): Query<String> = SelectByPinQuery(pin) { cursor ->
    cursor.getString(0)!!
  }

  public fun selectAll(): Query<String> = Query(1_590_013_872, arrayOf("EmployeeMirror"), driver,
      "EmployeeMirror.sq", "selectAll", """
  |SELECT Json FROM EmployeeMirror ORDER BY Name
  """.trimMargin()) { cursor ->
    cursor.getString(0)!!
  }

  public fun countAll(): Query<Long> = Query(11_684_871, arrayOf("EmployeeMirror"), driver,
      "EmployeeMirror.sq", "countAll", """SELECT COUNT(*) FROM EmployeeMirror""") { cursor ->
    cursor.getLong(0)!!
  }

  public fun selectAllIds(): Query<String> = Query(-1_090_973_464, arrayOf("EmployeeMirror"),
      driver, "EmployeeMirror.sq", "selectAllIds", """SELECT EmployeeId FROM EmployeeMirror""") {
      cursor ->
    cursor.getString(0)!!
  }

  public fun upsert(
    id: String,
    json: String,
    name: String?,
    pin: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE deletes any row that conflicts on a unique or primary key before
    // inserting, so an upsert never fails because of a duplicate key.
    val result = driver.execute(1_110_604_900, """
        |INSERT OR REPLACE INTO EmployeeMirror(EmployeeId, Json, Name, Pin)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, json)
          bindString(2, name)
          bindString(3, pin)
        }
    // Without this, queries listening on EmployeeMirror would keep showing stale rows.
    notifyQueries(1_110_604_900) { emit -> emit("EmployeeMirror") }
    return result
  }

  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(1_171_409_106, """DELETE FROM EmployeeMirror WHERE EmployeeId = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1_171_409_106) { emit -> emit("EmployeeMirror") }
    return result
  }

  private inner class SelectByPinQuery<out T : Any>(
    public val pin: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("EmployeeMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("EmployeeMirror", listener = listener)
    }

    /**
     * SQL NULL never equals anything, so a null pin switches to IS to find rows without a PIN. The
     * null identifier skips statement caching because the SQL text varies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT Json FROM EmployeeMirror WHERE Pin ${ if (pin == null)
        "IS" else "=" } ? LIMIT 1""", mapper, 1) {
      bindString(0, pin)
    }

    override fun toString(): String = "EmployeeMirror.sq:selectByPin"
  }
}
