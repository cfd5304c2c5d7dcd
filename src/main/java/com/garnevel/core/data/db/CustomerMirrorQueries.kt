/*
 * Runs SQL against the CustomerMirror table for customer lookups and writes. Each read returns a
 * Query whose rows are mapped by a cursor lambda. The private inner query classes bind their
 * parameters on every execute and listen on the CustomerMirror table. The two writes call
 * notifyQueries for that same table after executing, so live queries over it are told to run
 * again. The lookups by number, identity and search all require IsDiscontinued = 0, while the id
 * lookup, the telephone list, the id list and the count include discontinued rows.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries over the customer mirror. The customer is stored whole in Json; Name, Telephone, No and
 * the identity numbers are copied out for lookups. Discontinued customers stay on the device but no
 * lookup a cashier attaches from returns them.
 */
public class CustomerMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Matches by CustomerId with no IsDiscontinued check, so a discontinued customer is still found
   * here; Json is read with !!, so a stored row must carry it.
   */
  public fun selectCustomerById(id: String): Query<String> = SelectCustomerByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The pattern is bound unchanged to all three LIKE clauses, so any wildcards must already be in
   * it: "%55%" matches a name, telephone or No containing 55. Results are sorted by Name, where
   * SQLite puts null names first, and cut at limit.
   */
  public fun searchCustomers(pattern: String, limit: Long): Query<String> = SearchCustomersQuery(pattern, limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Works like searchCustomers, but the one pattern also runs against IcNumber, NationalId and
   * PassportNumber, giving seven bound parameters with limit last.
   */
  public fun searchPatients(pattern: String, limit: Long): Query<String> = SearchPatientsQuery(pattern, limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Exact match on No among active customers; it uses LIMIT 1 with no ORDER BY, so if several
   * share a No, which one comes back is not fixed.
   */
  public fun selectCustomerByNo(no: String): Query<String> = SelectCustomerByNoQuery(no) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * One value is compared to all three identity columns, so a passport number finds the customer
   * even when passed as ic.
   */
  public fun selectCustomerByIc(ic: String): Query<String> = SelectCustomerByIcQuery(ic) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns only rows that have a telephone, discontinued customers included; the mapper gets both
   * columns as non-null strings.
   */
  public fun <T : Any> selectTelephones(mapper: (
    customerId: String,
    telephone: String,
  ) -> T): Query<T> = Query(1438306966, arrayOf("CustomerMirror"), driver, "CustomerMirror.sq",
      "selectTelephones", "SELECT CustomerId, Telephone FROM CustomerMirror WHERE Telephone IS NOT NULL") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectTelephones(): Query<SelectTelephones> = selectTelephones(::SelectTelephones)

  public fun selectAllIds(): Query<String> = Query(1115170430, arrayOf("CustomerMirror"), driver, "CustomerMirror.sq",
      "selectAllIds", "SELECT CustomerId FROM CustomerMirror") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts every row, discontinued customers included.
   */
  public fun countAll(): Query<Long> = Query(-820536163, arrayOf("CustomerMirror"), driver, "CustomerMirror.sq",
      "countAll", "SELECT COUNT(*) FROM CustomerMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * INSERT OR REPLACE swaps out a conflicting row whole, so every column is rewritten from these
   * arguments and a null here clears what was stored.
   */
  public fun upsertCustomer(
    customerId: String,
    customerJson: String,
    name: String?,
    telephone: String?,
    tier: String?,
    membershipTier: String?,
    icNumber: String?,
    nationalId: String?,
    passportNumber: String?,
    no: String?,
    isDiscontinued: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-927087496, """
        |INSERT OR REPLACE INTO CustomerMirror(
        |    CustomerId, Json, Name, Telephone, Tier, MembershipTier, IcNumber, NationalId, PassportNumber, No,
        |    IsDiscontinued)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          bindString(0, customerId)
          bindString(1, customerJson)
          bindString(2, name)
          bindString(3, telephone)
          bindString(4, tier)
          bindString(5, membershipTier)
          bindString(6, icNumber)
          bindString(7, nationalId)
          bindString(8, passportNumber)
          bindString(9, no)
          // Stored as a number: the lookups keep only rows where it is 0, so any other value hides
          // the customer from them.
          bindLong(10, isDiscontinued)
        }
    // Tells every query listening on CustomerMirror to run again, once the write has executed.
    notifyQueries(-927087496) { emit ->
      emit("CustomerMirror")
    }
    return result
  }

  public fun deleteById(id: String): QueryResult<Long> {
    // Deleting an id that is not there changes no rows, yet listeners are still notified.
    val result = driver.execute(270912488, "DELETE FROM CustomerMirror WHERE CustomerId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(270912488) { emit ->
      emit("CustomerMirror")
    }
    return result
  }

  /**
   * Each inner query binds its parameters at execute time, so a re-run after a notification uses
   * the same values; listeners are added and removed on the driver under the CustomerMirror table
   * name.
   */
  private inner class SelectCustomerByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CustomerMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CustomerMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1953863497, "SELECT Json FROM CustomerMirror WHERE CustomerId = ?", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "CustomerMirror.sq:selectCustomerById"
  }

  private inner class SearchCustomersQuery<out T : Any>(
    public val pattern: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CustomerMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CustomerMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1488156322, """
        |SELECT Json FROM CustomerMirror
        |WHERE IsDiscontinued = 0 AND (Name LIKE ? OR Telephone LIKE ? OR No LIKE ?)
        |ORDER BY Name ASC
        |LIMIT ?
        """.trimMargin(), mapper, 4) {
      bindString(0, pattern)
      bindString(1, pattern)
      bindString(2, pattern)
      bindLong(3, limit)
    }

    override fun toString(): String = "CustomerMirror.sq:searchCustomers"
  }

  private inner class SearchPatientsQuery<out T : Any>(
    public val pattern: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CustomerMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CustomerMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1400537567, """
        |SELECT Json FROM CustomerMirror
        |WHERE IsDiscontinued = 0 AND (Name LIKE ? OR Telephone LIKE ? OR No LIKE ? OR IcNumber LIKE ?
        |    OR NationalId LIKE ? OR PassportNumber LIKE ?)
        |ORDER BY Name ASC
        |LIMIT ?
        """.trimMargin(), mapper, 7) {
      bindString(0, pattern)
      bindString(1, pattern)
      bindString(2, pattern)
      bindString(3, pattern)
      bindString(4, pattern)
      bindString(5, pattern)
      bindLong(6, limit)
    }

    override fun toString(): String = "CustomerMirror.sq:searchPatients"
  }

  private inner class SelectCustomerByNoQuery<out T : Any>(
    public val no: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CustomerMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CustomerMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1953863331, """
        |SELECT Json FROM CustomerMirror WHERE IsDiscontinued = 0 AND No = ?
        |LIMIT 1
        """.trimMargin(), mapper, 1) {
      bindString(0, no)
    }

    override fun toString(): String = "CustomerMirror.sq:selectCustomerByNo"
  }

  private inner class SelectCustomerByIcQuery<out T : Any>(
    public val ic: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CustomerMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CustomerMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1953863498, """
        |SELECT Json FROM CustomerMirror
        |WHERE IsDiscontinued = 0 AND (IcNumber = ? OR NationalId = ? OR PassportNumber = ?)
        |LIMIT 1
        """.trimMargin(), mapper, 3) {
      bindString(0, ic)
      bindString(1, ic)
      bindString(2, ic)
    }

    override fun toString(): String = "CustomerMirror.sq:selectCustomerByIc"
  }
}
