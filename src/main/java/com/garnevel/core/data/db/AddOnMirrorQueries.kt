/*
 * Reads and writes add-on rows stored as JSON in the AddOnMirror table through a SQL driver. Each
 * select returns a lazy Query whose mapper takes the first column, the stored Json text.
 * upsertAddOn writes a row and then notifies the AddOnMirror table, so live queries from either
 * select, which listen on that table, run again after each write.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AddOnMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun selectAddOnById(id: String): Query<String> = SelectAddOnByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Binds one placeholder per id, so the SQL text changes with the number of ids passed.
   */
  public fun selectAddOnsByIds(ids: Collection<String>): Query<String> = SelectAddOnsByIdsQuery(ids) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts every row in the table.
   */
  public fun countAddOns(): Query<Long> = Query(-98842321, arrayOf("AddOnMirror"), driver,
      "AddOnMirror.sq", "countAddOns", "SELECT COUNT(*) FROM AddOnMirror") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsertAddOn(
    id: String,
    json: String,
    code: String?,
  ): QueryResult<Long> {
    // OR REPLACE removes any row that clashes on a primary or unique key before it inserts the new
    // one.
    val result = driver.execute(-2108416098,
        """
        |INSERT OR REPLACE INTO AddOnMirror(AddOnId, Json, Code)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, id)
          bindString(1, json)
          // Code may be null, and is then bound as SQL NULL.
          bindString(2, code)
        }
    notifyQueries(-2108416098) { emit ->
      emit("AddOnMirror")
    }
    return result
  }

  private inner class SelectAddOnByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the AddOnMirror table ties this query to the notification that upsertAddOn
     * sends.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AddOnMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AddOnMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1321519971, """SELECT Json FROM AddOnMirror WHERE AddOnId = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "AddOnMirror.sq:selectAddOnById"
  }

  private inner class SelectAddOnsByIdsQuery<out T : Any>(
    public val ids: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AddOnMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AddOnMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments makes one question-mark slot per id; for example, three ids give "(?, ?,
      // ?)".
      val idsIndexes = createArguments(count = ids.size)
      return driver.executeQuery(null, """SELECT Json FROM AddOnMirror WHERE AddOnId IN $idsIndexes""",
          mapper, ids.size) {
        ids.forEachIndexed { index, ids ->
              bindString(index, ids)
            }
      }
    }

    override fun toString(): String = "AddOnMirror.sq:selectAddOnsByIds"
  }
}
