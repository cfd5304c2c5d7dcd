/*
 * Wraps a SqlDriver with typed reads and writes over six mirror tables, each holding a Json column
 * beside a few plain columns used for filtering and sorting. Reads come back as SQLDelight Query
 * objects that map column 0 of each row to a String or Long; the parameterized reads are private
 * inner classes that keep their arguments, bind them on every run and register listeners on the
 * driver by table name. Every write runs one statement through driver.execute and then calls
 * notifyQueries with the table it touched, so queries listening on that table are told to re-run.
 * Vehicle and commission record rows carry a Drained flag: rows written with 0 appear in the
 * pending reads until a mark...Drained call sets it to 1, and deletePulledCommissionRecord removes
 * only records already set to 1.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@Suppress("ktlint")
public class TyreMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns the Json of every service definition in ascending SortOrder; the !! makes mapping
   * throw if a row's Json is NULL, so one NULL payload fails the whole read instead of being
   * skipped.
   */
  public fun selectServiceDefinitions(): Query<String> = Query(-458297114,
      arrayOf("ServiceDefinitionMirror"), driver, "TyreMirror.sq", "selectServiceDefinitions",
      "SELECT Json FROM ServiceDefinitionMirror ORDER BY SortOrder") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts every service definition row with no filter; COUNT(*) always yields a number, so the !!
   * here has nothing to reject.
   */
  public fun countServiceDefinitions(): Query<Long> = Query(-901651493,
      arrayOf("ServiceDefinitionMirror"), driver, "TyreMirror.sq", "countServiceDefinitions",
      "SELECT COUNT(*) FROM ServiceDefinitionMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Keeps only rows whose IsDiscontinued is exactly 0 and orders them by ProductId, while
   * countServiceIntervals counts every row: with 5 stored intervals of which 2 are discontinued,
   * this returns 3 strings and the count gives 5.
   */
  public fun selectServiceIntervals(): Query<String> = Query(-1176383180,
      arrayOf("ServiceIntervalMirror"), driver, "TyreMirror.sq", "selectServiceIntervals",
      "SELECT Json FROM ServiceIntervalMirror WHERE IsDiscontinued = 0 ORDER BY ProductId") { cursor
      ->
    cursor.getString(0)!!
  }

  public fun countServiceIntervals(): Query<Long> = Query(-166789783,
      arrayOf("ServiceIntervalMirror"), driver, "TyreMirror.sq", "countServiceIntervals",
      "SELECT COUNT(*) FROM ServiceIntervalMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Only rows with IsActive = 1 are returned, and with no ORDER BY the row order is whatever the
   * database produces; countCommissionRules counts inactive rules too.
   */
  public fun selectActiveCommissionRules(): Query<String> = Query(-362376277,
      arrayOf("CommissionRuleMirror"), driver, "TyreMirror.sq", "selectActiveCommissionRules",
      "SELECT Json FROM CommissionRuleMirror WHERE IsActive = 1") { cursor ->
    cursor.getString(0)!!
  }

  public fun countCommissionRules(): Query<Long> = Query(528562300, arrayOf("CommissionRuleMirror"),
      driver, "TyreMirror.sq", "countCommissionRules",
      "SELECT COUNT(*) FROM CommissionRuleMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Looks up one store's Json by StoreId; the Query itself can yield zero or more rows, so the
   * caller's choice of executeAs method decides how a missing id is handled.
   */
  public fun selectStoreById(id: String): Query<String> = SelectStoreByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  public fun countStores(): Query<Long> = Query(-1652392958, arrayOf("StoreMirror"), driver,
      "TyreMirror.sq", "countStores", "SELECT COUNT(*) FROM StoreMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the Json of a non-discontinued vehicle with this plate; see SelectVehicleByPlateQuery
   * for what happens when several rows match.
   */
  public fun selectVehicleByPlate(plateNo: String): Query<String> =
      SelectVehicleByPlateQuery(plateNo) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the non-discontinued vehicles of one customer, ordered by plate.
   */
  public fun selectVehiclesForCustomer(customerId: String): Query<String> =
      SelectVehiclesForCustomerQuery(customerId) { cursor ->
    cursor.getString(0)!!
  }

  public fun selectVehicleById(id: String): Query<String> = SelectVehicleByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads up to limit vehicles whose Drained is still 0. Once markVehiclesDrained sets those ids
   * to 1, later calls no longer return them, so repeated read-then-mark calls move through all
   * pending rows.
   */
  public fun selectPendingVehicles(limit: Long): Query<String> = SelectPendingVehiclesQuery(limit) {
      cursor ->
    cursor.getString(0)!!
  }

  public fun countVehicles(): Query<Long> = Query(1485298455, arrayOf("VehicleMirror"), driver,
      "TyreMirror.sq", "countVehicles", "SELECT COUNT(*) FROM VehicleMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Matches on ticket, line item, role and kind together, so a record for the same line with a
   * different role or kind is not returned.
   */
  public fun selectCommissionByLine(
    ticketId: String,
    lineItemId: String,
    role: String,
    kind: String,
  ): Query<String> = SelectCommissionByLineQuery(ticketId, lineItemId, role, kind) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns only the stored Drained value of one commission record, and no row at all when the id
   * is absent, so a caller can tell pending, drained and missing apart.
   */
  public fun selectCommissionDrainedById(id: String): Query<Long> =
      SelectCommissionDrainedByIdQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  public fun selectCommissionsForTicket(ticketId: String): Query<String> =
      SelectCommissionsForTicketQuery(ticketId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Same pending-page pattern as selectPendingVehicles, paired with markCommissionRecordsDrained.
   */
  public fun selectPendingCommissionRecords(limit: Long): Query<String> =
      SelectPendingCommissionRecordsQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  public fun countCommissionRecords(): Query<Long> = Query(676151431,
      arrayOf("CommissionRecordMirror"), driver, "TyreMirror.sq", "countCommissionRecords",
      "SELECT COUNT(*) FROM CommissionRecordMirror") { cursor ->
    cursor.getLong(0)!!
  }

  public fun selectCommissionRecordById(id: String): Query<String> =
      SelectCommissionRecordByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  public fun upsertServiceDefinition(
    id: String,
    productId: String,
    json: String,
    sortOrder: Long,
  ): QueryResult<Long> {
    // INSERT OR REPLACE: when the new row clashes with an existing row on a unique or primary key,
    // the old row is deleted and this one inserted, so every column is overwritten rather than
    // merged.
    val result = driver.execute(1704222042, """
        |INSERT OR REPLACE INTO ServiceDefinitionMirror(ServiceDefinitionId, ProductId, Json, SortOrder)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, productId)
          bindString(2, json)
          bindLong(3, sortOrder)
        }
    // Runs after the write so listeners on ServiceDefinitionMirror re-query and see the new row;
    // without it, live queries on this table would keep showing stale data.
    notifyQueries(1704222042) { emit ->
      emit("ServiceDefinitionMirror")
    }
    return result
  }

  public fun upsertServiceInterval(
    id: String,
    productId: String,
    json: String,
    isDiscontinued: Long,
  ): QueryResult<Long> {
    // isDiscontinued is stored as given, and only 0 keeps the row visible to
    // selectServiceIntervals, so passing 2 hides it just as 1 does.
    val result = driver.execute(854811276, """
        |INSERT OR REPLACE INTO ServiceIntervalMirror(ServiceIntervalId, ProductId, Json, IsDiscontinued)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, productId)
          bindString(2, json)
          bindLong(3, isDiscontinued)
        }
    notifyQueries(854811276) { emit ->
      emit("ServiceIntervalMirror")
    }
    return result
  }

  public fun upsertCommissionRule(
    id: String,
    productId: String,
    json: String,
    isActive: Long,
  ): QueryResult<Long> {
    // isActive must be exactly 1 for selectActiveCommissionRules to return the row; 0 or any other
    // number hides it.
    val result = driver.execute(-276988843, """
        |INSERT OR REPLACE INTO CommissionRuleMirror(CommissionRuleId, ProductId, Json, IsActive)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, productId)
          bindString(2, json)
          bindLong(3, isActive)
        }
    notifyQueries(-276988843) { emit ->
      emit("CommissionRuleMirror")
    }
    return result
  }

  public fun deleteServiceDefinition(id: String): QueryResult<Long> {
    // Deleting an id that has no row is not an error; the statement still runs and listeners are
    // still notified.
    val result = driver.execute(1873401265,
        "DELETE FROM ServiceDefinitionMirror WHERE ServiceDefinitionId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(1873401265) { emit ->
      emit("ServiceDefinitionMirror")
    }
    return result
  }

  public fun deleteCommissionRule(id: String): QueryResult<Long> {
    val result = driver.execute(-1209456731,
        "DELETE FROM CommissionRuleMirror WHERE CommissionRuleId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-1209456731) { emit ->
      emit("CommissionRuleMirror")
    }
    return result
  }

  public fun upsertStore(id: String, json: String): QueryResult<Long> {
    // Replaces the whole store row, so the old Json payload is fully overwritten by the new one.
    val result = driver.execute(119650131,
        "INSERT OR REPLACE INTO StoreMirror(StoreId, Json) VALUES (?, ?)", 2) {
          bindString(0, id)
          bindString(1, json)
        }
    notifyQueries(119650131) { emit ->
      emit("StoreMirror")
    }
    return result
  }

  public fun upsertVehicle(
    id: String,
    customerId: String,
    plateNo: String,
    json: String,
    isDiscontinued: Long,
    drained: Long,
  ): QueryResult<Long> {
    // Drained is overwritten on replace as well, so re-upserting a vehicle that was marked drained
    // with drained = 0 puts it back into selectPendingVehicles.
    val result = driver.execute(1246001438, """
        |INSERT OR REPLACE INTO VehicleMirror(VehicleId, CustomerId, PlateNo, Json, IsDiscontinued, Drained)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, customerId)
          bindString(2, plateNo)
          bindString(3, json)
          bindLong(4, isDiscontinued)
          bindLong(5, drained)
        }
    notifyQueries(1246001438) { emit ->
      emit("VehicleMirror")
    }
    return result
  }

  public fun markVehiclesDrained(ids: Collection<String>): QueryResult<Long> {
    // Builds one placeholder per id, so 3 ids give three question marks in parentheses and the
    // statement text depends on ids.size.
    val idsIndexes = createArguments(count = ids.size)
    // The identifier is null rather than a fixed number, because the SQL text changes with the
    // number of ids and one cached statement could not serve every size.
    val result = driver.execute(null, "UPDATE VehicleMirror SET Drained = 1 WHERE VehicleId IN $idsIndexes",
        ids.size) {
      // Binds ids in the collection's iteration order to indexes 0, 1, 2 and so on, matching the
      // placeholders; a duplicate id binds the same value twice and the row is still updated once.
      var index = 0
      ids.forEach {
          bindString(index, it)
          index++
        }
    }
    // VehicleMirror listeners are notified even when ids is empty or none of the ids match a row.
    notifyQueries(1369070244) { emit ->
      emit("VehicleMirror")
    }
    return result
  }

  public fun insertCommissionRecord(
    id: String,
    ticketId: String,
    employeeId: String,
    productId: String,
    json: String,
    drained: Long,
    lineItemId: String,
    role: String,
    kind: String,
  ): QueryResult<Long> {
    // Replacing an existing record overwrites Drained along with the ticket, line item, role and
    // kind columns that selectCommissionByLine filters on, so re-inserting a drained record with
    // drained = 0 makes it pending again.
    val result = driver.execute(-1649167116, """
        |INSERT OR REPLACE INTO CommissionRecordMirror(
        |    CommissionRecordId, TicketId, EmployeeId, ProductId, Json, Drained, LineItemId, Role, Kind)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          bindString(0, id)
          bindString(1, ticketId)
          bindString(2, employeeId)
          bindString(3, productId)
          bindString(4, json)
          bindLong(5, drained)
          bindString(6, lineItemId)
          bindString(7, role)
          bindString(8, kind)
        }
    notifyQueries(-1649167116) { emit ->
      emit("CommissionRecordMirror")
    }
    return result
  }

  public fun deletePulledCommissionRecord(id: String): QueryResult<Long> {
    // The Drained = 1 condition leaves pending records in place: called before
    // markCommissionRecordsDrained for the same id, this deletes nothing.
    val result = driver.execute(984043050,
        "DELETE FROM CommissionRecordMirror WHERE CommissionRecordId = ? AND Drained = 1", 1) {
          bindString(0, id)
        }
    notifyQueries(984043050) { emit ->
      emit("CommissionRecordMirror")
    }
    return result
  }

  public fun markCommissionRecordsDrained(ids: Collection<String>): QueryResult<Long> {
    val idsIndexes = createArguments(count = ids.size)
    // Same per-size statement as markVehiclesDrained, hence the null identifier.
    val result = driver.execute(null,
        "UPDATE CommissionRecordMirror SET Drained = 1 WHERE CommissionRecordId IN $idsIndexes",
        ids.size) {
      // Binding order follows the collection's iteration order so each id lands on its own
      // placeholder.
      var index = 0
      ids.forEach {
          bindString(index, it)
          index++
        }
    }
    // Notifies every CommissionRecordMirror listener, including the pending-records page, so it
    // re-runs without the rows just marked.
    notifyQueries(-1601608340) { emit ->
      emit("CommissionRecordMirror")
    }
    return result
  }

  /**
   * Keeps the four lookup values and binds them as ticket, line item, role, kind to match the
   * WHERE clause; reordering the clause means reordering the bind indexes too.
   */
  private inner class SelectCommissionByLineQuery<out T : Any>(
    public val ticketId: String,
    public val lineItemId: String,
    public val role: String,
    public val kind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens to the whole CommissionRecordMirror table, so any write emitting that name, even for
     * another ticket, makes this query re-run.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("CommissionRecordMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CommissionRecordMirror", listener = listener)
    }

    /**
     * The arguments are read from the fields at each execution, so a re-run after a notification
     * uses the same four values against the updated table.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2035614161, """
    |SELECT Json FROM CommissionRecordMirror
    |WHERE TicketId = ? AND LineItemId = ? AND Role = ? AND Kind = ?
    """.trimMargin(), mapper, 4) {
          bindString(0, ticketId)
          bindString(1, lineItemId)
          bindString(2, role)
          bindString(3, kind)
        }

    public override fun toString(): String = "TyreMirror.sq:selectCommissionByLine"
  }

  private inner class SelectCommissionDrainedByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CommissionRecordMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CommissionRecordMirror", listener = listener)
    }

    /**
     * Selects the Drained column instead of Json, which is why the outer method maps column 0 with
     * getLong.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-665985053,
        "SELECT Drained FROM CommissionRecordMirror WHERE CommissionRecordId = ?", mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "TyreMirror.sq:selectCommissionDrainedById"
  }

  private inner class SelectCommissionRecordByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CommissionRecordMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CommissionRecordMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(691117481,
        "SELECT Json FROM CommissionRecordMirror WHERE CommissionRecordId = ?", mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "TyreMirror.sq:selectCommissionRecordById"
  }

  private inner class SelectCommissionsForTicketQuery<out T : Any>(
    public val ticketId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CommissionRecordMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CommissionRecordMirror", listener = listener)
    }

    /**
     * Returns every record of the ticket with no ORDER BY, so callers cannot rely on the row
     * order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-54235192, """SELECT Json FROM CommissionRecordMirror WHERE TicketId = ?""",
        mapper, 1) {
      bindString(0, ticketId)
    }

    public override fun toString(): String = "TyreMirror.sq:selectCommissionsForTicket"
  }

  private inner class SelectPendingCommissionRecordsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("CommissionRecordMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("CommissionRecordMirror", listener = listener)
    }

    /**
     * LIMIT is a bound parameter, so one statement text serves any page size; with no ORDER BY,
     * which pending rows fill the page is left to the database.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1652350747, """SELECT Json FROM CommissionRecordMirror WHERE Drained = 0 LIMIT ?""",
        mapper, 1) {
      bindLong(0, limit)
    }

    public override fun toString(): String = "TyreMirror.sq:selectPendingCommissionRecords"
  }

  private inner class SelectPendingVehiclesQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("VehicleMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("VehicleMirror", listener = listener)
    }

    /**
     * Same paging as the commission records query, applied to VehicleMirror rows with Drained = 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2010367491, """SELECT Json FROM VehicleMirror WHERE Drained = 0 LIMIT ?""", mapper,
        1) {
      bindLong(0, limit)
    }

    public override fun toString(): String = "TyreMirror.sq:selectPendingVehicles"
  }

  private inner class SelectStoreByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("StoreMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("StoreMirror", listener = listener)
    }

    /**
     * StoreMirror is the only table this query listens to, so upsertStore is the write that
     * triggers its re-run.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-18513768, """SELECT Json FROM StoreMirror WHERE StoreId = ?""", mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "TyreMirror.sq:selectStoreById"
  }

  private inner class SelectVehicleByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("VehicleMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("VehicleMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1910570019, """SELECT Json FROM VehicleMirror WHERE VehicleId = ?""", mapper, 1) {
      bindString(0, id)
    }

    public override fun toString(): String = "TyreMirror.sq:selectVehicleById"
  }

  private inner class SelectVehicleByPlateQuery<out T : Any>(
    public val plateNo: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("VehicleMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("VehicleMirror", listener = listener)
    }

    /**
     * LIMIT 1 caps the result at one row; if several active vehicles share the plate, which one
     * comes back is not fixed, since there is no ORDER BY.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(891629326, """SELECT Json FROM VehicleMirror WHERE PlateNo = ? AND IsDiscontinued = 0 LIMIT 1""",
        mapper, 1) {
      bindString(0, plateNo)
    }

    public override fun toString(): String = "TyreMirror.sq:selectVehicleByPlate"
  }

  private inner class SelectVehiclesForCustomerQuery<out T : Any>(
    public val customerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("VehicleMirror", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("VehicleMirror", listener = listener)
    }

    /**
     * Plates sort as text, so a plate AB10 comes before AB9 because the character 1 sorts below 9.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1970146171, """SELECT Json FROM VehicleMirror WHERE CustomerId = ? AND IsDiscontinued = 0 ORDER BY PlateNo""",
        mapper, 1) {
      bindString(0, customerId)
    }

    public override fun toString(): String = "TyreMirror.sq:selectVehiclesForCustomer"
  }
}
