/*
 * Reads and writes the ProductMirror table through SQLDelight, which holds each product as a JSON
 * string plus lookup columns for code, SKU, name, timestamp and a till flag. Each read returns a
 * lazy Query whose mapper takes column 0, either the JSON text or a count, so callers decode
 * products themselves. Every query registers its listeners under the "ProductMirror" key, and
 * upsert and deleteById notify that same key after writing, so observers of any read re-run after
 * a change.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ProductMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields no row when the id is absent; the !! in the mapper throws if a stored Json value is
   * NULL.
   */
  public fun selectById(id: String): Query<String> = SelectByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * A null code is matched with IS rather than =, so selectByCode(null) finds a product whose Code
   * is NULL instead of nothing; at most one row returns even if codes repeat.
   */
  public fun selectByCode(code: String?): Query<String> = SelectByCodeQuery(code) { cursor ->
    cursor.getString(0)!!
  }

  public fun selectBySku(sku: String?): Query<String> = SelectBySkuQuery(sku) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Rows come in ascending Name order, where SQLite puts NULL names first; with limit 20 and 50
   * rows, the first 20 by Name are returned, and a negative limit removes the bound.
   */
  public fun selectAll(limit: Long): Query<String> = SelectAllQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * COUNT(*) always yields exactly one row, so the non-null assertion cannot fail; an empty table
   * gives 0.
   */
  public fun countAll(): Query<Long> = Query(-895904940, arrayOf("ProductMirror"), driver,
      "ProductMirror.sq", "countAll", "SELECT COUNT(*) FROM ProductMirror") { cursor ->
    cursor.getLong(0)!!
  }

  public fun selectAllIds(): Query<String> = Query(706865589, arrayOf("ProductMirror"), driver,
      "ProductMirror.sq", "selectAllIds", "SELECT ProductId FROM ProductMirror") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Each matching row appears once, however many of its Name, Code and Sku columns match the term.
   */
  public fun searchByNameOrCode(term: String, limit: Long): Query<String> =
      SearchByNameOrCodeQuery(term, limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Only rows whose IsTillControlled is exactly 1 are listed, so a flag stored as 0 or 2 is
   * excluded.
   */
  public fun selectTillControlled(): Query<String> = Query(2132732545, arrayOf("ProductMirror"),
      driver, "ProductMirror.sq", "selectTillControlled",
      "SELECT Json FROM ProductMirror WHERE IsTillControlled = 1 ORDER BY Name") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE overwrites every column of a conflicting row, so passing null for code, sku,
   * name or changedTimestamp clears the old value rather than keeping it.
   */
  public fun upsert(
    id: String,
    json: String,
    code: String?,
    sku: String?,
    name: String?,
    changedTimestamp: String?,
    isTillControlled: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1880280335, """
        |INSERT OR REPLACE INTO ProductMirror(ProductId, Json, Code, Sku, Name, ChangedTimestamp, IsTillControlled)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, json)
          bindString(2, code)
          bindString(3, sku)
          bindString(4, name)
          bindString(5, changedTimestamp)
          bindLong(6, isTillControlled)
        }
    notifyQueries(-1880280335) { emit ->
      emit("ProductMirror")
    }
    return result
  }

  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(855961823, """DELETE FROM ProductMirror WHERE ProductId = ?""", 1) {
          bindString(0, id)
        }
    // Listeners are notified even when no row had that id and nothing was deleted.
    notifyQueries(855961823) { emit ->
      emit("ProductMirror")
    }
    return result
  }

  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ProductMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ProductMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1730383792, """SELECT Json FROM ProductMirror WHERE ProductId = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ProductMirror.sq:selectById"
  }

  private inner class SelectByCodeQuery<out T : Any>(
    public val code: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ProductMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ProductMirror", listener = listener)
    }

    /**
     * The SQL text differs depending on whether code is null, so no fixed statement identifier is
     * passed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Json FROM ProductMirror WHERE Code ${ if (code == null) "IS" else "=" } ? LIMIT 1""",
        mapper, 1) {
      bindString(0, code)
    }

    override fun toString(): String = "ProductMirror.sq:selectByCode"
  }

  private inner class SelectBySkuQuery<out T : Any>(
    public val sku: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ProductMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ProductMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT Json FROM ProductMirror WHERE Sku ${ if (sku == null) "IS" else "=" } ? LIMIT 1""",
        mapper, 1) {
      bindString(0, sku)
    }

    override fun toString(): String = "ProductMirror.sq:selectBySku"
  }

  private inner class SelectAllQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ProductMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ProductMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-775466493, """SELECT Json FROM ProductMirror ORDER BY Name LIMIT ?""",
        mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "ProductMirror.sq:selectAll"
  }

  private inner class SearchByNameOrCodeQuery<out T : Any>(
    public val term: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ProductMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ProductMirror", listener = listener)
    }

    /**
     * The term is bound once per LIKE and wrapped in % wildcards, so term "ab" matches a Name of
     * "Cabin". It is not escaped here, so % or _ in it act as wildcards unless the caller prefixes
     * them with a backslash, which the ESCAPE clause makes literal.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(494486812, """
    |SELECT Json FROM ProductMirror
    |WHERE Name LIKE '%' || ? || '%' ESCAPE '\'
    |   OR Code LIKE '%' || ? || '%' ESCAPE '\'
    |   OR Sku  LIKE '%' || ? || '%' ESCAPE '\'
    |ORDER BY Name LIMIT ?
    """.trimMargin(), mapper, 4) {
      bindString(0, term)
      bindString(1, term)
      bindString(2, term)
      bindLong(3, limit)
    }

    override fun toString(): String = "ProductMirror.sq:searchByNameOrCode"
  }
}
