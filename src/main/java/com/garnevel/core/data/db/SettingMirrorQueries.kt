/*
 * Reads and writes the SettingMirror table through a SqlDriver. selectByKey and countAll return
 * Query objects that run SQL only when executed, and selectByKey's query registers its listeners
 * on the "SettingMirror" table. upsert writes a row and then notifies that same table, so any
 * listening query can re-run and see the new value.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SettingMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives only the SettingValue column, read at index 0, and LIMIT 1 means each run
   * yields at most one value even if several rows share the key.
   */
  public fun <T : Any> selectByKey(key: String?, mapper: (SettingValue: String?) -> T): Query<T> = SelectByKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Convenience overload that wraps each returned value in SelectByKey.
   */
  public fun selectByKey(key: String?): Query<SelectByKey> = selectByKey(key, ::SelectByKey)

  public fun countAll(): Query<Long> = Query(1368104565, arrayOf("SettingMirror"), driver,
      "SettingMirror.sq", "countAll", "SELECT COUNT(*) FROM SettingMirror") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(
    id: String,
    key: String?,
    value: String?,
  ): QueryResult<Long> {
    // INSERT OR REPLACE overwrites a row that conflicts with the new one instead of failing.
    val result = driver.execute(142185042, """
        |INSERT OR REPLACE INTO SettingMirror(SettingId, SettingKey, SettingValue)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, id)
          bindString(1, key)
          bindString(2, value)
        }
    // This fires after the write has run, telling listeners on "SettingMirror" to re-query.
    notifyQueries(142185042) { emit ->
      emit("SettingMirror")
    }
    return result
  }

  private inner class SelectByKeyQuery<out T : Any>(
    public val key: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("SettingMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("SettingMirror", listener = listener)
    }

    // A null key has to be compared with IS, since "= NULL" never matches.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        "SELECT SettingValue FROM SettingMirror WHERE SettingKey ${ if (key == null) "IS" else "=" } ? LIMIT 1",
        mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "SettingMirror.sq:selectByKey"
  }
}
