/*
 * Stores and reads a local mirror of buffet packages, guest categories, pricing rules, holidays
 * and queue tickets in SQLite tables, where each row keeps its record as a Json string plus a few
 * key columns used for filtering and ordering. Reads return Query objects whose mapper takes
 * column 0 of each row: fixed reads use the generic Query constructor, and parameterized reads use
 * private inner Query subclasses that bind their arguments on every execute. Each write runs
 * through driver.execute and then calls notifyQueries with its table name, and each read listens
 * on that same table name, so a write makes the listening queries on that table reload. Queue
 * tickets also carry a Drained flag: insertQueueTicket and requeueQueueTicket set it,
 * selectPendingQueueTickets reads rows where it is 0, and markQueueTicketsDrained sets it to 1.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extending TransacterImpl lets callers wrap several of these writes in one transaction, and the
 * same driver both runs statements and holds the table listeners.
 */
public class BuffetMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Only rows whose IsActive is exactly 1 are returned, ordered by SortOrder, so a package
   * upserted with isActive 0 (or any other value) is hidden here. The !! makes mapping throw if a
   * row's Json is NULL.
   */
  public fun selectActiveBuffetPackages(): Query<String> = Query(-771885094,
      arrayOf("BuffetPackageMirror"), driver, "BuffetMirror.sq",
      "selectActiveBuffetPackages", "SELECT Json FROM BuffetPackageMirror WHERE IsActive = 1 ORDER BY SortOrder") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Yields an empty result when no row has this BuffetPackageId.
   */
  public fun selectBuffetPackageById(id: String): Query<String> =
      SelectBuffetPackageByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * COUNT(*) always returns exactly one row, so the !! on column 0 holds even for an empty table,
   * which counts as 0.
   */
  public fun countBuffetPackages(): Query<Long> = Query(1372156309,
      arrayOf("BuffetPackageMirror"), driver, "BuffetMirror.sq", "countBuffetPackages",
      "SELECT COUNT(*) FROM BuffetPackageMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Uses the same IsActive = 1 filter and SortOrder ordering as the package read, applied to guest
   * categories.
   */
  public fun selectActiveBuffetGuestCategories(): Query<String> = Query(352160391,
      arrayOf("BuffetGuestCategoryMirror"), driver, "BuffetMirror.sq",
      "selectActiveBuffetGuestCategories", "SELECT Json FROM BuffetGuestCategoryMirror WHERE IsActive = 1 ORDER BY SortOrder") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Unlike the active variant, this includes categories stored with any IsActive value.
   */
  public fun selectAllBuffetGuestCategories(): Query<String> = Query(-626223178,
      arrayOf("BuffetGuestCategoryMirror"), driver, "BuffetMirror.sq",
      "selectAllBuffetGuestCategories", "SELECT Json FROM BuffetGuestCategoryMirror ORDER BY SortOrder") { cursor ->
    cursor.getString(0)!!
  }

  public fun countBuffetGuestCategories(): Query<Long> = Query(-1702643604,
      arrayOf("BuffetGuestCategoryMirror"), driver, "BuffetMirror.sq", "countBuffetGuestCategories",
      "SELECT COUNT(*) FROM BuffetGuestCategoryMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Matches the packageId string stored by upsertBuffetPricingRule exactly; the SQL has no ORDER
   * BY, so the order of the returned rules is not fixed.
   */
  public fun selectBuffetPricingRulesForPackage(packageId: String): Query<String> =
      SelectBuffetPricingRulesForPackageQuery(packageId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Has no filter and no ORDER BY, so rules come back in whatever order SQLite yields.
   */
  public fun selectAllBuffetPricingRules(): Query<String> = Query(965255791,
      arrayOf("BuffetPricingRuleMirror"), driver, "BuffetMirror.sq", "selectAllBuffetPricingRules",
      "SELECT Json FROM BuffetPricingRuleMirror") { cursor ->
    cursor.getString(0)!!
  }

  public fun countBuffetPricingRules(): Query<Long> = Query(868625785,
      arrayOf("BuffetPricingRuleMirror"), driver, "BuffetMirror.sq", "countBuffetPricingRules",
      "SELECT COUNT(*) FROM BuffetPricingRuleMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * HolidayDate is compared as an exact string, so date must use the same text format that was
   * passed to upsertBuffetHoliday. StoreId is not filtered, so holidays of every store on that
   * date are returned.
   */
  public fun selectBuffetHolidaysOn(date: String): Query<String> =
      SelectBuffetHolidaysOnQuery(date) { cursor ->
    cursor.getString(0)!!
  }

  public fun countBuffetHolidays(): Query<Long> = Query(110624707,
      arrayOf("BuffetHolidayMirror"), driver, "BuffetMirror.sq", "countBuffetHolidays",
      "SELECT COUNT(*) FROM BuffetHolidayMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the No column, not Json, for every ticket of one store on one date.
   */
  public fun selectQueueNosForDay(storeId: String, date: String): Query<String> =
      SelectQueueNosForDayQuery(storeId, date) { cursor ->
    cursor.getString(0)!!
  }

  public fun selectQueueTicketById(id: String): Query<String> =
      SelectQueueTicketByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * A null ticketId is allowed and finds a ticket whose TicketId is NULL; LIMIT 1 caps the result
   * at one row.
   */
  public fun selectQueueTicketForTicket(ticketId: String?): Query<String> =
      SelectQueueTicketForTicketQuery(ticketId) { cursor ->
    cursor.getString(0)!!
  }

  public fun selectQueueTicketsForDay(storeId: String, date: String): Query<String> =
      SelectQueueTicketsForDayQuery(storeId, date) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * A pending ticket is one whose Drained is 0.
   */
  public fun selectPendingQueueTickets(limit: Long): Query<String> =
      SelectPendingQueueTicketsQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  public fun countQueueTickets(): Query<Long> = Query(1476309084,
      arrayOf("QueueTicketMirror"), driver, "BuffetMirror.sq", "countQueueTickets",
      "SELECT COUNT(*) FROM QueueTicketMirror") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsertBuffetPackage(
    id: String,
    code: String,
    json: String,
    sortOrder: Long,
    isActive: Long,
  ): QueryResult<Long> {
    // If the insert hits a uniqueness constraint of the table, INSERT OR REPLACE deletes the
    // conflicting row and inserts this one, so calling again with the same key overwrites Code,
    // Json, SortOrder and IsActive.
    val result = driver.execute(-1365511156, """
        |INSERT OR REPLACE INTO BuffetPackageMirror(BuffetPackageId, Code, Json, SortOrder, IsActive)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, code)
          bindString(2, json)
          bindLong(3, sortOrder)
          bindLong(4, isActive)
        }
    // Runs after the write so listeners on BuffetPackageMirror, such as the three package reads
    // above, re-execute and see the new row.
    notifyQueries(-1365511156) { emit ->
      emit("BuffetPackageMirror")
    }
    return result
  }

  public fun upsertBuffetGuestCategory(
    id: String,
    code: String,
    json: String,
    sortOrder: Long,
    isActive: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1518160444, """
        |INSERT OR REPLACE INTO BuffetGuestCategoryMirror(BuffetGuestCategoryId, Code, Json, SortOrder, IsActive)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, code)
          bindString(2, json)
          bindLong(3, sortOrder)
          bindLong(4, isActive)
        }
    notifyQueries(1518160444) { emit ->
      emit("BuffetGuestCategoryMirror")
    }
    return result
  }

  /**
   * The package and category ids are stored as plain strings; nothing here checks that matching
   * package or category rows exist.
   */
  public fun upsertBuffetPricingRule(
    id: String,
    packageId: String,
    categoryId: String,
    json: String,
  ): QueryResult<Long> {
    val result = driver.execute(2130953384, """
        |INSERT OR REPLACE INTO BuffetPricingRuleMirror(
        |    BuffetPricingRuleId, BuffetPackageId, BuffetGuestCategoryId, Json)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, packageId)
          bindString(2, categoryId)
          bindString(3, json)
        }
    notifyQueries(2130953384) { emit ->
      emit("BuffetPricingRuleMirror")
    }
    return result
  }

  /**
   * StoreId is stored but selectBuffetHolidaysOn filters only by HolidayDate.
   */
  public fun upsertBuffetHoliday(
    id: String,
    date: String,
    storeId: String,
    json: String,
  ): QueryResult<Long> {
    val result = driver.execute(533456926, """
        |INSERT OR REPLACE INTO BuffetHolidayMirror(BuffetHolidayId, HolidayDate, StoreId, Json)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, date)
          bindString(2, storeId)
          bindString(3, json)
        }
    notifyQueries(533456926) { emit ->
      emit("BuffetHolidayMirror")
    }
    return result
  }

  public fun insertQueueTicket(
    id: String,
    storeId: String,
    date: String,
    no: String,
    ticketId: String?,
    json: String,
    drained: Long,
  ): QueryResult<Long> {
    // Despite the method name, INSERT OR REPLACE means a second insert that conflicts on a unique
    // key replaces the whole row, including its Drained value.
    val result = driver.execute(-735600613, """
        |INSERT OR REPLACE INTO QueueTicketMirror(QueueTicketId, StoreId, QueueDate, No, TicketId, Json, Drained)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, id)
          bindString(1, storeId)
          bindString(2, date)
          bindString(3, no)
          // A null ticketId is bound as SQL NULL, which selectQueueTicketForTicket(null) can still
          // find through its IS comparison.
          bindString(4, ticketId)
          bindString(5, json)
          bindLong(6, drained)
        }
    notifyQueries(-735600613) { emit ->
      emit("QueueTicketMirror")
    }
    return result
  }

  /**
   * Resetting Drained to 0 puts the ticket back among the rows selectPendingQueueTickets returns;
   * an id with no matching row changes nothing.
   */
  public fun requeueQueueTicket(
    json: String,
    ticketId: String?,
    id: String,
  ): QueryResult<Long> {
    // The arguments are bound in placeholder order (json, ticketId, id), not in the order of the
    // table's columns.
    val result = driver.execute(-1666770008, """
        |UPDATE QueueTicketMirror SET Json = ?, TicketId = ?, Drained = 0 WHERE QueueTicketId = ?
        """.trimMargin(), 3) {
          bindString(0, json)
          bindString(1, ticketId)
          bindString(2, id)
        }
    notifyQueries(-1666770008) { emit ->
      emit("QueueTicketMirror")
    }
    return result
  }

  public fun markQueueTicketsDrained(ids: Collection<String>): QueryResult<Long> {
    // createArguments builds a parenthesized list of placeholders, one per id; three ids give "(?,
    // ?, ?)".
    val idsIndexes = createArguments(ids.size)
    // The identifier is null because the SQL text changes with ids.size, so one cached statement
    // could not serve every list length.
    val result = driver.execute(null,
        "UPDATE QueueTicketMirror SET Drained = 1 WHERE QueueTicketId IN $idsIndexes",
        ids.size) {
      // Binds the ids in iteration order to placeholders 0 through size - 1, matching the list
      // built above.
      ids.forEachIndexed { index, id ->
          bindString(index, id)
      }
    }
    // Notification uses a fixed identifier even though execute did not, and still emits the table
    // name, so pending and per-ticket reads reload.
    notifyQueries(2082378475) { emit ->
      emit("QueueTicketMirror")
    }
    return result
  }

  /**
   * Being an inner class lets it reach the outer driver; the id is kept and rebound on every
   * execute, so a re-run after a notification reads current data.
   */
  private inner class SelectBuffetPackageByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens under the same table name that upsertBuffetPackage emits, which is what links that
     * write to this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("BuffetPackageMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("BuffetPackageMirror", listener = listener)
    }

    /**
     * The mapper passed here comes from the Query machinery at execution time, while the one given
     * to the constructor is the per-row mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1761724975,
        """SELECT Json FROM BuffetPackageMirror WHERE BuffetPackageId = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "BuffetMirror.sq:selectBuffetPackageById"
  }

  private inner class SelectBuffetPricingRulesForPackageQuery<out T : Any>(
    public val packageId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("BuffetPricingRuleMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("BuffetPricingRuleMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-398787403,
        """SELECT Json FROM BuffetPricingRuleMirror WHERE BuffetPackageId = ?""", mapper, 1) {
      bindString(0, packageId)
    }

    override fun toString(): String = "BuffetMirror.sq:selectBuffetPricingRulesForPackage"
  }

  /**
   * Like the other parameterized queries, it keeps its argument and listens only on the table it
   * reads.
   */
  private inner class SelectBuffetHolidaysOnQuery<out T : Any>(
    public val date: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("BuffetHolidayMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("BuffetHolidayMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1069328735,
        """SELECT Json FROM BuffetHolidayMirror WHERE HolidayDate = ?""", mapper, 1) {
      bindString(0, date)
    }

    override fun toString(): String = "BuffetMirror.sq:selectBuffetHolidaysOn"
  }

  /**
   * Every queue-ticket query listens on QueueTicketMirror, so each of the four queue writes
   * refreshes all of them.
   */
  private inner class SelectQueueNosForDayQuery<out T : Any>(
    public val storeId: String,
    public val date: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("QueueTicketMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("QueueTicketMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-293188327,
        """SELECT No FROM QueueTicketMirror WHERE StoreId = ? AND QueueDate = ?""", mapper, 2) {
      bindString(0, storeId)
      bindString(1, date)
    }

    override fun toString(): String = "BuffetMirror.sq:selectQueueNosForDay"
  }

  private inner class SelectQueueTicketByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("QueueTicketMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("QueueTicketMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(950028778,
        """SELECT Json FROM QueueTicketMirror WHERE QueueTicketId = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "BuffetMirror.sq:selectQueueTicketById"
  }

  private inner class SelectQueueTicketForTicketQuery<out T : Any>(
    public val ticketId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("QueueTicketMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("QueueTicketMirror", listener = listener)
    }

    /**
     * The operator is chosen at run time because in SQL "TicketId = NULL" never matches any row,
     * while "TicketId IS NULL" does. For example, ticketId null gives "WHERE TicketId IS ? LIMIT
     * 1" with NULL bound, and ticketId "T1" gives "WHERE TicketId = ? LIMIT 1". A null identifier
     * is passed because the SQL text varies with ticketId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT Json FROM QueueTicketMirror WHERE TicketId ${ if (ticketId == null) "IS" else "=" } ? LIMIT 1""",
        mapper, 1) {
      bindString(0, ticketId)
    }

    override fun toString(): String = "BuffetMirror.sq:selectQueueTicketForTicket"
  }

  /**
   * Rows are ordered by the No column as SQLite compares its stored values.
   */
  private inner class SelectQueueTicketsForDayQuery<out T : Any>(
    public val storeId: String,
    public val date: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("QueueTicketMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("QueueTicketMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1881312110,
        """SELECT Json FROM QueueTicketMirror WHERE StoreId = ? AND QueueDate = ? ORDER BY No""",
        mapper, 2) {
      bindString(0, storeId)
      bindString(1, date)
    }

    override fun toString(): String = "BuffetMirror.sq:selectQueueTicketsForDay"
  }

  private inner class SelectPendingQueueTicketsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("QueueTicketMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("QueueTicketMirror", listener = listener)
    }

    /**
     * The limit is bound as a parameter and there is no ORDER BY, so with 50 pending rows and
     * limit 20 some 20 of them come back, and which ones is not fixed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-644124856,
        """SELECT Json FROM QueueTicketMirror WHERE Drained = 0 LIMIT ?""", mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "BuffetMirror.sq:selectPendingQueueTickets"
  }
}
