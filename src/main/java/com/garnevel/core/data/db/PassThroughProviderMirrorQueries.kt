/*
 * Caches the pass-through provider accounts in PassThroughProviderMirror. insert adds or
 * overwrites one account by key, and deleteAll empties the table, so replacing the whole set takes
 * deleteAll and then one insert per account. selectAll lists accounts by Name, selectById fetches
 * one through a private Query subclass, and countAll counts them. All three listen on the table
 * that both writes notify, so observers run again after any change.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries over the cached pass-through provider accounts.
 */
public class PassThroughProviderMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    supplierId: String,
    name: String,
    code: String,
    mode: String,
  ) -> T): Query<T> = Query(-1616642285, arrayOf("PassThroughProviderMirror"), driver, "PassThroughProviderMirror.sq",
      "selectAll", "SELECT SupplierId, Name, Code, Mode FROM PassThroughProviderMirror ORDER BY Name ASC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * All four columns are read with !!, so a NULL in any of them throws when the row is mapped.
   */
  public fun selectAll(): Query<PassThroughProviderMirror> = selectAll(::PassThroughProviderMirror)

  public fun <T : Any> selectById(supplierId: String, mapper: (
    supplierId: String,
    name: String,
    code: String,
    mode: String,
  ) -> T): Query<T> = SelectByIdQuery(supplierId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun selectById(supplierId: String): Query<PassThroughProviderMirror> = selectById(supplierId, ::PassThroughProviderMirror)

  /**
   * Returns one row even on an empty table, and that row holds 0.
   */
  public fun countAll(): Query<Long> = Query(-2031418300, arrayOf("PassThroughProviderMirror"), driver, "PassThroughProviderMirror.sq",
      "countAll", "SELECT COUNT(*) FROM PassThroughProviderMirror") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(
    supplierId: String,
    name: String,
    code: String,
    mode: String,
  ): QueryResult<Long> {
    // On a key conflict INSERT OR REPLACE overwrites Name, Code and Mode with the values passed
    // here.
    val result = driver.execute(-1976579733, """
        |INSERT OR REPLACE INTO PassThroughProviderMirror(SupplierId, Name, Code, Mode)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, supplierId)
          bindString(1, name)
          bindString(2, code)
          bindString(3, mode)
        }
    notifyQueries(-1976579733) { emit ->
      emit("PassThroughProviderMirror")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // There are no parameters, so the binder block is empty and the placeholder count is 0. The
    // result is the number of rows removed.
    val result = driver.execute(-259376124, "DELETE FROM PassThroughProviderMirror", 0) {
        }
    notifyQueries(-259376124) { emit ->
      emit("PassThroughProviderMirror")
    }
    return result
  }

  /**
   * Keeps supplierId, so every run, including runs after a notification, binds the same id. An id
   * that is not stored gives no rows.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val supplierId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PassThroughProviderMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PassThroughProviderMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1423738016, "SELECT SupplierId, Name, Code, Mode FROM PassThroughProviderMirror WHERE SupplierId = ?", mapper, 1) {
      bindString(0, supplierId)
    }

    override fun toString(): String = "PassThroughProviderMirror.sq:selectById"
  }
}
