/*
 * Reads and writes the VarianceMirror table of JSON rows through a SQLDelight SqlDriver. Lookups
 * by a single id or by a set of ids return only the Json column. Both lookup classes listen on
 * VarianceMirror, and upsertVariance notifies that table after writing, so live queries re-run. An
 * upsert replaces any row with the same VarianceId, including the nullable Name and SortOrder.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class VarianceMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun selectVarianceById(id: String): Query<String> = SelectVarianceByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Results come back in whatever order SQLite yields, not in the order of ids. An id listed twice
   * still matches its row only once.
   */
  public fun selectVariancesByIds(ids: Collection<String>): Query<String> =
      SelectVariancesByIdsQuery(ids) { cursor ->
    cursor.getString(0)!!
  }

  public fun countVariances(): Query<Long> = Query(-1_741_062_965, arrayOf("VarianceMirror"),
      driver, "VarianceMirror.sq", "countVariances", "SELECT COUNT(*) FROM VarianceMirror") { cursor
      ->
    cursor.getLong(0)!!
  }

  public fun upsertVariance(
    id: String,
    json: String,
    name: String?,
    sortOrder: Long?,
  ): QueryResult<Long> {
    val result = driver.execute(-1_440_155_208,
        """
        |INSERT OR REPLACE INTO VarianceMirror(VarianceId, Json, Name, SortOrder)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, json)
          // A null name or sortOrder binds SQL NULL, so an upsert clears any earlier value.
          bindString(2, name)
          bindLong(3, sortOrder)
        }
    notifyQueries(-1_440_155_208) { emit ->
      emit("VarianceMirror")
    }
    return result
  }

  private inner class SelectVarianceByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VarianceMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VarianceMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_378_288_137,
        """SELECT Json FROM VarianceMirror WHERE VarianceId = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "VarianceMirror.sq:selectVarianceById"
  }

  private inner class SelectVariancesByIdsQuery<out T : Any>(
    public val ids: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("VarianceMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("VarianceMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Builds one placeholder per id. For example, three ids give "(?, ?, ?)", so the SQL text
      // changes with the size of the collection.
      val idsIndexes = createArguments(count = ids.size)
      // The identifier is null because the statement text varies with ids.size, so it cannot be
      // cached under one fixed identifier.
      return driver.executeQuery(null,
          """SELECT Json FROM VarianceMirror WHERE VarianceId IN $idsIndexes""", mapper,
          ids.size) {
            // Each id is bound at its iteration index, matching placeholder positions. For
            // example, ids [a, b] bind a at 0 and b at 1.
            this@SelectVariancesByIdsQuery.ids.forEachIndexed { index, ids_ ->
              bindString(index, ids_)
            }
          }
    }

    override fun toString(): String = "VarianceMirror.sq:selectVariancesByIds"
  }
}
