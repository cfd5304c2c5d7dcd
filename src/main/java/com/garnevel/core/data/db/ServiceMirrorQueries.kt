/*
 * Keeps the service-counter data in a set of mirror tables and tracks which local changes still
 * have to be sent. Appointments and customer package balances share one cycle. A local update sets
 * SyncStatus to 'PendingPush' and raises MutationVersion. The selectPending queries then return
 * batches that carry that version, and the drain settles each row with a DrainedSnapshot or
 * FailedSnapshot mark; selectServiceMutationChanges then tells whether the mark landed. Wallet
 * entries and deposits use a Drained flag that is set in batches by id. ServicePostChargeProgress
 * keeps four completion flags per ticket plus the last failed step. Every write notifies the table
 * it touched, so observing queries run again.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries over the service-counter mirrors: packages, policies, appointments, package balances,
 * wallet entries, deposits, staff schedules, open tickets, held contexts and post-charge progress.
 *
 * Appointments and balances carry a MutationVersion: every local edit bumps it, and the drain marks a
 * row only while it still holds the version it read, so an edit made mid-drain stays pending.
 */
public class ServiceMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A repeat key overwrites both Json and IsActive. Writing isActive 0 drops the package from
   * selectActiveServicePackages but keeps the row.
   */
  public fun upsertServicePackage(
    servicePackageId: String,
    json: String,
    isActive: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1719271746, """
        |INSERT OR REPLACE INTO ServicePackageMirror(ServicePackageId, Json, IsActive)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, servicePackageId)
          bindString(1, json)
          bindLong(2, isActive)
        }
    notifyQueries(1719271746) { emit ->
      emit("ServicePackageMirror")
    }
    return result
  }

  /**
   * Returns only the Json of packages with IsActive = 1. The query has no ORDER BY, so the order
   * is whatever SQLite yields.
   */
  public fun selectActiveServicePackages(): Query<String> = Query(-1683658082, arrayOf("ServicePackageMirror"), driver, "ServiceMirror.sq",
      "selectActiveServicePackages", "SELECT Json FROM ServicePackageMirror WHERE IsActive = 1") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Removes the row whether it is active or not; the result is 0 when the id is unknown.
   */
  public fun deleteServicePackage(id: String): QueryResult<Long> {
    val result = driver.execute(1303635134, "DELETE FROM ServicePackageMirror WHERE ServicePackageId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(1303635134) { emit ->
      emit("ServicePackageMirror")
    }
    return result
  }

  /**
   * The payload argument goes into the Json column, and a repeat id replaces the earlier policy.
   */
  public fun upsertAppointmentPolicy(appointmentPolicyId: String, payload: String): QueryResult<Long> {
    val result = driver.execute(-1240975712, """
        |INSERT OR REPLACE INTO AppointmentPolicyMirror(AppointmentPolicyId, Json)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, appointmentPolicyId)
          bindString(1, payload)
        }
    notifyQueries(-1240975712) { emit ->
      emit("AppointmentPolicyMirror")
    }
    return result
  }

  /**
   * There is no filter and no ORDER BY, so every stored policy comes back, in unspecified order.
   */
  public fun selectAppointmentPolicies(): Query<String> = Query(-1273917871, arrayOf("AppointmentPolicyMirror"), driver, "ServiceMirror.sq",
      "selectAppointmentPolicies", "SELECT Json FROM AppointmentPolicyMirror") { cursor ->
    cursor.getString(0)!!
  }

  public fun deleteAppointmentPolicy(id: String): QueryResult<Long> {
    val result = driver.execute(-1080569436, "DELETE FROM AppointmentPolicyMirror WHERE AppointmentPolicyId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-1080569436) { emit ->
      emit("AppointmentPolicyMirror")
    }
    return result
  }

  /**
   * Reads the five columns that all the appointment lookups share. Json, SyncStatus and
   * LastSyncDirection are asserted non-null, while DrainedTimestamp and LastSyncError may be null.
   * An unknown id gives no rows.
   */
  public fun <T : Any> selectServiceAppointmentById(id: String, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = SelectServiceAppointmentByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * Maps into SelectServiceAppointmentById through its constructor, one parameter per selected
   * column, in order.
   */
  public fun selectServiceAppointmentById(id: String): Query<SelectServiceAppointmentById> = selectServiceAppointmentById(id, ::SelectServiceAppointmentById)

  /**
   * The window is half-open: start inclusive, end exclusive.
   */
  public fun <T : Any> selectTodayServiceAppointments(startMs: Long, endMs: Long, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = SelectTodayServiceAppointmentsQuery(startMs, endMs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * With startMs 1000 and endMs 2000, an appointment starting at 1000 is listed and one starting
   * at 2000 is not; that one falls in the window that starts at 2000. Back-to-back windows
   * therefore never list the same row twice.
   */
  public fun selectTodayServiceAppointments(startMs: Long, endMs: Long): Query<SelectTodayServiceAppointments> = selectTodayServiceAppointments(startMs, endMs, ::SelectTodayServiceAppointments)

  /**
   * Uses the same half-open window, limited to one EmployeeId and ordered by start time.
   */
  public fun <T : Any> selectTodayServiceAppointmentsForEmployee(employeeId: String, startMs: Long, endMs: Long, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = SelectTodayServiceAppointmentsForEmployeeQuery(employeeId, startMs, endMs) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectTodayServiceAppointmentsForEmployee(employeeId: String, startMs: Long, endMs: Long): Query<SelectTodayServiceAppointmentsForEmployee> = selectTodayServiceAppointmentsForEmployee(employeeId, startMs, endMs, ::SelectTodayServiceAppointmentsForEmployee)

  /**
   * Runs the same SQL as selectTodayServiceAppointments under different parameter names, so the
   * window is again inclusive at the start and exclusive at the end.
   */
  public fun <T : Any> selectServiceAppointmentsBetween(windowStartEpochMillis: Long, windowEndEpochMillis: Long, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = SelectServiceAppointmentsBetweenQuery(windowStartEpochMillis, windowEndEpochMillis) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectServiceAppointmentsBetween(windowStartEpochMillis: Long, windowEndEpochMillis: Long): Query<SelectServiceAppointmentsBetween> = selectServiceAppointmentsBetween(windowStartEpochMillis, windowEndEpochMillis, ::SelectServiceAppointmentsBetween)

  /**
   * Adds MutationVersion as a sixth column, read with !!. The drain passes it back as
   * expectedVersion to the DrainedSnapshot or FailedSnapshot mark for that row.
   */
  public fun <T : Any> selectPendingServiceAppointments(limit: Long, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
    mutationVersion: Long,
  ) -> T): Query<T> = SelectPendingServiceAppointmentsQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  /**
   * limit caps the batch, and rows come earliest start first. With limit 2 and pending rows
   * starting at 300, 100 and 200, the batch holds the rows starting at 100 and 200.
   */
  public fun selectPendingServiceAppointments(limit: Long): Query<SelectPendingServiceAppointments> = selectPendingServiceAppointments(limit, ::SelectPendingServiceAppointments)

  /**
   * Lists rows marked 'PushFailed', earliest start first. They stay out of
   * selectPendingServiceAppointments until requeueFailedServiceAppointments sets them back to
   * 'PendingPush'.
   */
  public fun <T : Any> selectFailedServiceAppointments(mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = Query(733595470, arrayOf("ServiceAppointmentMirror"), driver, "ServiceMirror.sq",
      "selectFailedServiceAppointments", """
      |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
      |FROM ServiceAppointmentMirror WHERE SyncStatus = 'PushFailed'
      |ORDER BY StartEpochMillis ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectFailedServiceAppointments(): Query<SelectFailedServiceAppointments> = selectFailedServiceAppointments(::SelectFailedServiceAppointments)

  /**
   * Counts every appointment row, whatever its sync state.
   */
  public fun countServiceAppointments(): Query<Long> = Query(-1470919716, arrayOf("ServiceAppointmentMirror"), driver, "ServiceMirror.sq",
      "countServiceAppointments", "SELECT COUNT(*) FROM ServiceAppointmentMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * An id already stored is left as it is; changes() then reads 0.
   */
  public fun insertServiceAppointment(
    serviceAppointmentId: String,
    employeeId: String,
    startEpochMillis: Long,
    status: String,
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
    mutationVersion: Long,
  ): QueryResult<Long> {
    // INSERT OR IGNORE leaves a stored row untouched, including a local edit still waiting to be
    // pushed, so changing a stored appointment needs one of the update statements. The 10 is the
    // placeholder count.
    val result = driver.execute(-1194498651, """
        |INSERT OR IGNORE INTO ServiceAppointmentMirror(
        |    ServiceAppointmentId, EmployeeId, StartEpochMillis, Status, Json,
        |    SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError, MutationVersion)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, serviceAppointmentId)
          bindString(1, employeeId)
          bindLong(2, startEpochMillis)
          bindString(3, status)
          bindString(4, json)
          bindString(5, syncStatus)
          bindString(6, lastSyncDirection)
          bindString(7, drainedTimestamp)
          bindString(8, lastSyncError)
          bindLong(9, mutationVersion)
        }
    notifyQueries(-1194498651) { emit ->
      emit("ServiceAppointmentMirror")
    }
    return result
  }

  /**
   * A local edit queues the row for push and bumps its version.
   */
  public fun updateLocalServiceAppointment(
    employeeId: String,
    startEpochMillis: Long,
    status: String,
    json: String,
    serviceAppointmentId: String,
  ): QueryResult<Long> {
    // MutationVersion is raised inside SQL, so an edit at version 3 leaves the row at 4, and a
    // drain that read version 3 can no longer mark it. DrainedTimestamp and LastSyncError are
    // cleared because they describe the previous push.
    val result = driver.execute(294527306, """
        |UPDATE ServiceAppointmentMirror
        |SET EmployeeId = ?, StartEpochMillis = ?, Status = ?, Json = ?,
        |    SyncStatus = 'PendingPush', LastSyncDirection = 'Push', DrainedTimestamp = NULL, LastSyncError = NULL,
        |    MutationVersion = MutationVersion + 1
        |WHERE ServiceAppointmentId = ?
        """.trimMargin(), 5) {
          bindString(0, employeeId)
          bindLong(1, startEpochMillis)
          bindString(2, status)
          bindString(3, json)
          bindString(4, serviceAppointmentId)
        }
    notifyQueries(294527306) { emit ->
      emit("ServiceAppointmentMirror")
    }
    return result
  }

  /**
   * A pulled copy never overwrites a local edit still waiting to be pushed.
   */
  public fun updatePulledServiceAppointment(
    employeeId: String,
    startEpochMillis: Long,
    status: String,
    json: String,
    serviceAppointmentId: String,
  ): QueryResult<Long> {
    // MutationVersion is not changed. The SyncStatus <> 'PendingPush' test lets a pulled copy
    // overwrite rows that are 'Synced' or 'PushFailed'; a 'PushFailed' row overwritten this way
    // becomes 'Synced' and loses its LastSyncError. The result is 0 when the row is pending or
    // absent.
    val result = driver.execute(-1561666503, """
        |UPDATE ServiceAppointmentMirror
        |SET EmployeeId = ?, StartEpochMillis = ?, Status = ?, Json = ?,
        |    SyncStatus = 'Synced', LastSyncDirection = 'Pull', DrainedTimestamp = NULL, LastSyncError = NULL
        |WHERE ServiceAppointmentId = ? AND SyncStatus <> 'PendingPush'
        """.trimMargin(), 5) {
          bindString(0, employeeId)
          bindLong(1, startEpochMillis)
          bindString(2, status)
          bindString(3, json)
          bindString(4, serviceAppointmentId)
        }
    notifyQueries(-1561666503) { emit ->
      emit("ServiceAppointmentMirror")
    }
    return result
  }

  public fun requeueFailedServiceAppointments(): QueryResult<Long> {
    // Sets every 'PushFailed' row back to 'PendingPush' and leaves MutationVersion and
    // LastSyncError alone. The version the drain read earlier therefore still matches, and the old
    // error stays until the row is marked again.
    val result = driver.execute(-1975203120, "UPDATE ServiceAppointmentMirror SET SyncStatus = 'PendingPush' WHERE SyncStatus = 'PushFailed'", 0) {
        }
    notifyQueries(-1975203120) { emit ->
      emit("ServiceAppointmentMirror")
    }
    return result
  }

  public fun deletePulledServiceAppointment(id: String): QueryResult<Long> {
    // Deletes the row whatever its SyncStatus, so a pending local edit for that id is removed as
    // well.
    val result = driver.execute(1020338971, "DELETE FROM ServiceAppointmentMirror WHERE ServiceAppointmentId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(1020338971) { emit ->
      emit("ServiceAppointmentMirror")
    }
    return result
  }

  /**
   * Touches the row only while it is still at the version read with its snapshot, so an edit
   * made after the snapshot stays pending.
   */
  public fun markServiceAppointmentDrainedSnapshot(
    drainedTimestamp: String?,
    serviceAppointmentId: String,
    expectedVersion: Long,
  ): QueryResult<Long> {
    // Example: the drain reads version 4, pushes, and calls this with 4. If an edit has since
    // raised the row to 5, the WHERE matches nothing, the row stays 'PendingPush', and the next
    // batch carries version 5. A row that is no longer 'PendingPush' is also left alone.
    val result = driver.execute(-1663771390, """
        |UPDATE ServiceAppointmentMirror
        |SET SyncStatus = 'Synced', LastSyncDirection = 'Push', DrainedTimestamp = ?, LastSyncError = NULL
        |WHERE ServiceAppointmentId = ? AND MutationVersion = ? AND SyncStatus = 'PendingPush'
        """.trimMargin(), 3) {
          bindString(0, drainedTimestamp)
          bindString(1, serviceAppointmentId)
          bindLong(2, expectedVersion)
        }
    notifyQueries(-1663771390) { emit ->
      emit("ServiceAppointmentMirror")
    }
    return result
  }

  /**
   * Uses the same version and 'PendingPush' guard as the drained mark, so a failure reported for
   * an old snapshot does not hide a newer edit. LastSyncDirection and DrainedTimestamp keep their
   * values.
   */
  public fun markServiceAppointmentFailedSnapshot(
    lastSyncError: String?,
    serviceAppointmentId: String,
    expectedVersion: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-111529286, """
        |UPDATE ServiceAppointmentMirror
        |SET SyncStatus = 'PushFailed', LastSyncError = ?
        |WHERE ServiceAppointmentId = ? AND MutationVersion = ? AND SyncStatus = 'PendingPush'
        """.trimMargin(), 3) {
          bindString(0, lastSyncError)
          bindString(1, serviceAppointmentId)
          bindLong(2, expectedVersion)
        }
    notifyQueries(-111529286) { emit ->
      emit("ServiceAppointmentMirror")
    }
    return result
  }

  /**
   * Rows changed by the statement run just before this one on the same connection.
   */
  public fun selectServiceMutationChanges(): Query<Long> = Query(-1255576349, arrayOf("ServiceAppointmentMirror", "CustomerPackageBalanceMirror"), driver, "ServiceMirror.sq",
      "selectServiceMutationChanges", "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads the ordinal stored for one balance, and gives no row for an unknown id. IssuanceOrdinal
   * is read with !!, so a NULL there throws.
   */
  public fun selectCustomerPackageBalanceOrdinalById(id: String): Query<Long> = SelectCustomerPackageBalanceOrdinalByIdQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * 0 for the first balance issued under a ticket, package and customer.
   */
  public fun nextCustomerPackageBalanceOrdinal(ticketId: String, servicePackageId: String, customerId: String): Query<Long> = NextCustomerPackageBalanceOrdinalQuery(ticketId, servicePackageId, customerId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts balances that share the ticket, package and customer. When their ordinals run from 0
   * without gaps, this equals the value nextCustomerPackageBalanceOrdinal returns.
   */
  public fun countCustomerPackageBalancesByIssueKey(ticketId: String, servicePackageId: String, customerId: String): Query<Long> = CountCustomerPackageBalancesByIssueKeyQuery(ticketId, servicePackageId, customerId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts this balance's wallet entries of Kind 'Redeemed' that are still Drained = 0. It listens
   * on PackageWalletEntryMirror, so it runs again when entries are inserted, replaced or marked
   * drained, not when the balance row changes.
   */
  public fun countUndrainedRedemptionsForBalance(customerPackageBalanceId: String): Query<Long> = CountUndrainedRedemptionsForBalanceQuery(customerPackageBalanceId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts every balance row, whatever its sync state.
   */
  public fun countCustomerPackageBalances(): Query<Long> = Query(-2024620526, arrayOf("CustomerPackageBalanceMirror"), driver, "ServiceMirror.sq",
      "countCustomerPackageBalances", "SELECT COUNT(*) FROM CustomerPackageBalanceMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Uses the same five-column shape as the appointment lookups; an unknown id gives no rows.
   */
  public fun <T : Any> selectCustomerPackageBalanceById(id: String, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = SelectCustomerPackageBalanceByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * Maps into SelectCustomerPackageBalanceById through its constructor, one parameter per column,
   * in order.
   */
  public fun selectCustomerPackageBalanceById(id: String): Query<SelectCustomerPackageBalanceById> = selectCustomerPackageBalanceById(id, ::SelectCustomerPackageBalanceById)

  /**
   * Looks a balance up by its issue key plus its ordinal. The ordinal taken from
   * nextCustomerPackageBalanceOrdinal when the row was inserted finds that same row here.
   */
  public fun <T : Any> selectCustomerPackageBalanceByIssueKey(ticketId: String, servicePackageId: String, customerId: String, issuanceOrdinal: Long, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = SelectCustomerPackageBalanceByIssueKeyQuery(ticketId, servicePackageId, customerId, issuanceOrdinal) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectCustomerPackageBalanceByIssueKey(ticketId: String, servicePackageId: String, customerId: String, issuanceOrdinal: Long): Query<SelectCustomerPackageBalanceByIssueKey> = selectCustomerPackageBalanceByIssueKey(ticketId, servicePackageId, customerId, issuanceOrdinal, ::SelectCustomerPackageBalanceByIssueKey)

  /**
   * The balance expiring first comes first; balances that never expire come last.
   */
  public fun <T : Any> selectCustomerPackageBalancesForCustomer(customerId: String, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = SelectCustomerPackageBalancesForCustomerQuery(customerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  public fun selectCustomerPackageBalancesForCustomer(customerId: String): Query<SelectCustomerPackageBalancesForCustomer> = selectCustomerPackageBalancesForCustomer(customerId, ::SelectCustomerPackageBalancesForCustomer)

  /**
   * Returns every balance with no filter and no ORDER BY, so the row order is unspecified.
   */
  public fun <T : Any> selectAllCustomerPackageBalances(mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
  ) -> T): Query<T> = Query(-1510973860, arrayOf("CustomerPackageBalanceMirror"), driver, "ServiceMirror.sq",
      "selectAllCustomerPackageBalances", """
      |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
      |FROM CustomerPackageBalanceMirror
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)
    )
  }

  /**
   * Maps into SelectAllCustomerPackageBalances through its constructor, one parameter per selected
   * column.
   */
  public fun selectAllCustomerPackageBalances(): Query<SelectAllCustomerPackageBalances> = selectAllCustomerPackageBalances(::SelectAllCustomerPackageBalances)

  /**
   * Pending balances come lowest IssuanceOrdinal first, so with limit 1 and pending ordinals 2 and
   * 0 the batch holds ordinal 0. MutationVersion comes back for the snapshot marks.
   */
  public fun <T : Any> selectPendingCustomerPackageBalances(limit: Long, mapper: (
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
    mutationVersion: Long,
  ) -> T): Query<T> = SelectPendingCustomerPackageBalancesQuery(limit) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  /**
   * Maps into SelectPendingCustomerPackageBalances, whose sixth parameter carries MutationVersion.
   */
  public fun selectPendingCustomerPackageBalances(limit: Long): Query<SelectPendingCustomerPackageBalances> = selectPendingCustomerPackageBalances(limit, ::SelectPendingCustomerPackageBalances)

  /**
   * An id or issue key already stored is left as it is; changes() then reads 0.
   */
  public fun insertCustomerPackageBalance(
    customerPackageBalanceId: String,
    customerId: String,
    servicePackageId: String,
    ticketId: String,
    usedSessions: Long,
    totalSessions: Long,
    expiryEpochMillis: Long?,
    status: String,
    json: String,
    syncStatus: String,
    lastSyncDirection: String,
    drainedTimestamp: String?,
    lastSyncError: String?,
    mutationVersion: Long,
    issuanceOrdinal: Long,
  ): QueryResult<Long> {
    // A second insert for a stored key leaves the first row in place. The 15 is the placeholder
    // count and must match the bind calls below.
    val result = driver.execute(-585413201, """
        |INSERT OR IGNORE INTO CustomerPackageBalanceMirror(
        |    CustomerPackageBalanceId, CustomerId, ServicePackageId, TicketId, UsedSessions, TotalSessions,
        |    ExpiryEpochMillis, Status, Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError,
        |    MutationVersion, IssuanceOrdinal)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          bindString(0, customerPackageBalanceId)
          bindString(1, customerId)
          bindString(2, servicePackageId)
          bindString(3, ticketId)
          bindLong(4, usedSessions)
          bindLong(5, totalSessions)
          // A null expiryEpochMillis is bound as SQL NULL; such a balance sorts last in
          // selectCustomerPackageBalancesForCustomer.
          bindLong(6, expiryEpochMillis)
          bindString(7, status)
          bindString(8, json)
          bindString(9, syncStatus)
          bindString(10, lastSyncDirection)
          bindString(11, drainedTimestamp)
          bindString(12, lastSyncError)
          bindLong(13, mutationVersion)
          bindLong(14, issuanceOrdinal)
        }
    notifyQueries(-585413201) { emit ->
      emit("CustomerPackageBalanceMirror")
    }
    return result
  }

  /**
   * Raises the version just as updateLocalServiceAppointment does. Every field written here goes
   * out on the next push, and a drain still holding the old version can no longer mark the row.
   */
  public fun updateLocalCustomerPackageBalance(
    customerId: String,
    servicePackageId: String,
    ticketId: String,
    usedSessions: Long,
    totalSessions: Long,
    expiryEpochMillis: Long?,
    status: String,
    json: String,
    customerPackageBalanceId: String,
  ): QueryResult<Long> {
    val result = driver.execute(706457300, """
        |UPDATE CustomerPackageBalanceMirror
        |SET CustomerId = ?, ServicePackageId = ?, TicketId = ?, UsedSessions = ?, TotalSessions = ?,
        |    ExpiryEpochMillis = ?, Status = ?, Json = ?,
        |    SyncStatus = 'PendingPush', LastSyncDirection = 'Push', DrainedTimestamp = NULL, LastSyncError = NULL,
        |    MutationVersion = MutationVersion + 1
        |WHERE CustomerPackageBalanceId = ?
        """.trimMargin(), 9) {
          bindString(0, customerId)
          bindString(1, servicePackageId)
          bindString(2, ticketId)
          bindLong(3, usedSessions)
          bindLong(4, totalSessions)
          bindLong(5, expiryEpochMillis)
          bindString(6, status)
          bindString(7, json)
          bindString(8, customerPackageBalanceId)
        }
    notifyQueries(706457300) { emit ->
      emit("CustomerPackageBalanceMirror")
    }
    return result
  }

  /**
   * A pulled copy never overwrites a local edit still waiting to be pushed.
   */
  public fun updatePulledCustomerPackageBalance(
    customerId: String,
    servicePackageId: String,
    ticketId: String,
    usedSessions: Long,
    totalSessions: Long,
    expiryEpochMillis: Long?,
    status: String,
    json: String,
    customerPackageBalanceId: String,
  ): QueryResult<Long> {
    // Like the pulled appointment update, it writes only when the row is not 'PendingPush' and
    // leaves MutationVersion unchanged. A 'PushFailed' balance is overwritten, becomes 'Synced'
    // and loses its LastSyncError.
    val result = driver.execute(-139240893, """
        |UPDATE CustomerPackageBalanceMirror
        |SET CustomerId = ?, ServicePackageId = ?, TicketId = ?, UsedSessions = ?, TotalSessions = ?,
        |    ExpiryEpochMillis = ?, Status = ?, Json = ?,
        |    SyncStatus = 'Synced', LastSyncDirection = 'Pull', DrainedTimestamp = NULL, LastSyncError = NULL
        |WHERE CustomerPackageBalanceId = ? AND SyncStatus <> 'PendingPush'
        """.trimMargin(), 9) {
          bindString(0, customerId)
          bindString(1, servicePackageId)
          bindString(2, ticketId)
          bindLong(3, usedSessions)
          bindLong(4, totalSessions)
          bindLong(5, expiryEpochMillis)
          bindString(6, status)
          bindString(7, json)
          bindString(8, customerPackageBalanceId)
        }
    notifyQueries(-139240893) { emit ->
      emit("CustomerPackageBalanceMirror")
    }
    return result
  }

  /**
   * The local view of a redemption. Sync state is left alone: the redemption travels as its wallet
   * entry, not as a balance edit.
   */
  public fun updateOptimisticCustomerPackageBalance(
    usedSessions: Long,
    status: String,
    json: String,
    customerPackageBalanceId: String,
  ): QueryResult<Long> {
    // MutationVersion is not raised here, so a drain snapshot taken before this update still
    // matches and can mark the row 'Synced' afterwards.
    val result = driver.execute(1462008012, """
        |UPDATE CustomerPackageBalanceMirror SET UsedSessions = ?, Status = ?, Json = ?
        |WHERE CustomerPackageBalanceId = ?
        """.trimMargin(), 4) {
          bindLong(0, usedSessions)
          bindString(1, status)
          bindString(2, json)
          bindString(3, customerPackageBalanceId)
        }
    notifyQueries(1462008012) { emit ->
      emit("CustomerPackageBalanceMirror")
    }
    return result
  }

  public fun requeueFailedCustomerPackageBalances(): QueryResult<Long> {
    // Returns the number of balances set back to 'PendingPush'; their versions and LastSyncError
    // stay as they were.
    val result = driver.execute(2145608454, "UPDATE CustomerPackageBalanceMirror SET SyncStatus = 'PendingPush' WHERE SyncStatus = 'PushFailed'", 0) {
        }
    notifyQueries(2145608454) { emit ->
      emit("CustomerPackageBalanceMirror")
    }
    return result
  }

  public fun deletePulledCustomerPackageBalance(id: String): QueryResult<Long> {
    // Deletes the balance row whatever its sync state; the result is 0 when the id is unknown.
    val result = driver.execute(360144933, "DELETE FROM CustomerPackageBalanceMirror WHERE CustomerPackageBalanceId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(360144933) { emit ->
      emit("CustomerPackageBalanceMirror")
    }
    return result
  }

  /**
   * Touches the row only while it is still at the version read with its snapshot, so an edit
   * made after the snapshot stays pending.
   */
  public fun markCustomerPackageBalanceDrainedSnapshot(
    drainedTimestamp: String?,
    customerPackageBalanceId: String,
    expectedVersion: Long,
  ): QueryResult<Long> {
    // The version and 'PendingPush' guard work as in markServiceAppointmentDrainedSnapshot.
    // selectServiceMutationChanges, read straight after, reports how many rows this mark touched,
    // and 0 means it was skipped.
    val result = driver.execute(-2112108104, """
        |UPDATE CustomerPackageBalanceMirror
        |SET SyncStatus = 'Synced', LastSyncDirection = 'Push', DrainedTimestamp = ?, LastSyncError = NULL
        |WHERE CustomerPackageBalanceId = ? AND MutationVersion = ? AND SyncStatus = 'PendingPush'
        """.trimMargin(), 3) {
          bindString(0, drainedTimestamp)
          bindString(1, customerPackageBalanceId)
          bindLong(2, expectedVersion)
        }
    notifyQueries(-2112108104) { emit ->
      emit("CustomerPackageBalanceMirror")
    }
    return result
  }

  /**
   * An old snapshot matches nothing, so a newer edit stays pending and is pushed instead of being
   * shown as failed.
   */
  public fun markCustomerPackageBalanceFailedSnapshot(
    lastSyncError: String?,
    customerPackageBalanceId: String,
    expectedVersion: Long,
  ): QueryResult<Long> {
    val result = driver.execute(566744900, """
        |UPDATE CustomerPackageBalanceMirror
        |SET SyncStatus = 'PushFailed', LastSyncError = ?
        |WHERE CustomerPackageBalanceId = ? AND MutationVersion = ? AND SyncStatus = 'PendingPush'
        """.trimMargin(), 3) {
          bindString(0, lastSyncError)
          bindString(1, customerPackageBalanceId)
          bindLong(2, expectedVersion)
        }
    notifyQueries(566744900) { emit ->
      emit("CustomerPackageBalanceMirror")
    }
    return result
  }

  /**
   * Reads one operation row by id. Applied is asserted non-null, Error may be null, and the query
   * listens only on PackageRedemptionOperation.
   */
  public fun <T : Any> selectPackageRedemptionOperation(operationId: String, mapper: (
    customerPackageBalanceId: String,
    applied: Long,
    error: String?,
  ) -> T): Query<T> = SelectPackageRedemptionOperationQuery(operationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)
    )
  }

  /**
   * Maps into SelectPackageRedemptionOperation through its constructor, one parameter per selected
   * column.
   */
  public fun selectPackageRedemptionOperation(operationId: String): Query<SelectPackageRedemptionOperation> = selectPackageRedemptionOperation(operationId, ::SelectPackageRedemptionOperation)

  /**
   * Returns Drained as a number next to the Json. A value of 0 means
   * selectPendingPackageWalletEntries still returns the entry.
   */
  public fun <T : Any> selectPackageWalletEntryById(id: String, mapper: (
    json: String,
    drained: Long,
  ) -> T): Query<T> = SelectPackageWalletEntryByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun selectPackageWalletEntryById(id: String): Query<SelectPackageWalletEntryById> = selectPackageWalletEntryById(id, ::SelectPackageWalletEntryById)

  /**
   * Returns the entries of one balance, oldest OccurredEpochMillis first.
   */
  public fun selectPackageWalletEntriesForBalance(customerPackageBalanceId: String): Query<String> = SelectPackageWalletEntriesForBalanceQuery(customerPackageBalanceId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the entries across all of one customer's balances, oldest first.
   */
  public fun selectPackageWalletEntriesForCustomer(customerId: String): Query<String> = SelectPackageWalletEntriesForCustomerQuery(customerId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns entries with NeedsDecision = 1, oldest first. In this class the flag is written by
   * insertPackageWalletEntryIfAbsent and replacePackageWalletEntry from their needs_decision
   * argument.
   */
  public fun selectPackageWalletEntriesNeedingDecision(): Query<String> = Query(853001177, arrayOf("PackageWalletEntryMirror"), driver, "ServiceMirror.sq",
      "selectPackageWalletEntriesNeedingDecision", """
      |SELECT Json FROM PackageWalletEntryMirror WHERE NeedsDecision = 1
      |ORDER BY OccurredEpochMillis ASC
      """.trimMargin()) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns up to limit entries still at Drained = 0, oldest first. Marking them through
   * markPackageWalletEntriesDrained keeps them out of the next batch.
   */
  public fun selectPendingPackageWalletEntries(limit: Long): Query<String> = SelectPendingPackageWalletEntriesQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts the same Drained = 0 set that selectPendingPackageWalletEntries pages through.
   */
  public fun countPendingPackageWalletEntries(): Query<Long> = Query(-1091439429, arrayOf("PackageWalletEntryMirror"), driver, "ServiceMirror.sq",
      "countPendingPackageWalletEntries", "SELECT COUNT(*) FROM PackageWalletEntryMirror WHERE Drained = 0") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insertPackageWalletEntryIfAbsent(
    package_wallet_entry_id: String,
    customer_package_balance_id: String,
    customer_id: String,
    kind: String,
    occurred_at_ms: Long,
    needs_decision: Long,
    json: String,
    bc_sort: Long,
  ): QueryResult<Long> {
    // INSERT OR IGNORE leaves a stored entry untouched, drained or not. bc_sort is bound to the
    // Drained column, so a 0 makes the new entry pending, and any other value keeps it out of the
    // pending queries.
    val result = driver.execute(417400996, """
        |INSERT OR IGNORE INTO PackageWalletEntryMirror(
        |    PackageWalletEntryId, CustomerPackageBalanceId, CustomerId, Kind, OccurredEpochMillis, NeedsDecision, Json,
        |    Drained)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, package_wallet_entry_id)
          bindString(1, customer_package_balance_id)
          bindString(2, customer_id)
          bindString(3, kind)
          bindLong(4, occurred_at_ms)
          bindLong(5, needs_decision)
          bindString(6, json)
          bindLong(7, bc_sort)
        }
    notifyQueries(417400996) { emit ->
      emit("PackageWalletEntryMirror")
    }
    return result
  }

  public fun replacePackageWalletEntry(
    package_wallet_entry_id: String,
    customer_package_balance_id: String,
    customer_id: String,
    kind: String,
    occurred_at_ms: Long,
    needs_decision: Long,
    json: String,
    bc_sort: Long,
  ): QueryResult<Long> {
    // INSERT OR REPLACE overwrites a stored entry, its Drained value included. Replacing with
    // bc_sort 0 therefore puts a drained entry back into the pending set.
    val result = driver.execute(-1568669563, """
        |INSERT OR REPLACE INTO PackageWalletEntryMirror(
        |    PackageWalletEntryId, CustomerPackageBalanceId, CustomerId, Kind, OccurredEpochMillis, NeedsDecision, Json,
        |    Drained)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, package_wallet_entry_id)
          bindString(1, customer_package_balance_id)
          bindString(2, customer_id)
          bindString(3, kind)
          bindLong(4, occurred_at_ms)
          bindLong(5, needs_decision)
          bindString(6, json)
          bindLong(7, bc_sort)
        }
    notifyQueries(-1568669563) { emit ->
      emit("PackageWalletEntryMirror")
    }
    return result
  }

  public fun markPackageWalletEntriesDrained(ids: Collection<String>): QueryResult<Long> {
    // createArguments builds one placeholder per id for the IN list, so three ids give three
    // placeholders.
    val idsIndexes = createArguments(count = ids.size)
    // The statement identifier is null because the SQL text changes with the number of ids, so no
    // single cached statement fits every call. notifyQueries below still names the table as usual.
    val result = driver.execute(null, """
        |UPDATE PackageWalletEntryMirror SET Drained = 1 WHERE PackageWalletEntryId IN $idsIndexes
        """.trimMargin(), ids.size) {
          // parameterIndex counts up from 0 in the collection's iteration order. Ids that are not
          // stored match no row and do not change the result.
          var parameterIndex = 0
          ids.forEach {
            bindString(parameterIndex++, it)
          }
        }
    notifyQueries(511457527) { emit ->
      emit("PackageWalletEntryMirror")
    }
    return result
  }

  public fun deletePulledPackageWalletEntry(id: String): QueryResult<Long> {
    // Removes the entry whether it is drained or not.
    val result = driver.execute(1783315780, "DELETE FROM PackageWalletEntryMirror WHERE PackageWalletEntryId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(1783315780) { emit ->
      emit("PackageWalletEntryMirror")
    }
    return result
  }

  public fun insertAppointmentDepositIfAbsent(
    appointmentDepositId: String,
    serviceAppointmentId: String,
    kind: String,
    occurredAt: Long,
    payload: String,
    audited: Long,
  ): QueryResult<Long> {
    // audited fills the Drained column and payload fills the Json column. An id already stored
    // keeps its earlier row.
    val result = driver.execute(1914137296, """
        |INSERT OR IGNORE INTO AppointmentDepositMirror(
        |    AppointmentDepositId, ServiceAppointmentId, Kind, OccurredEpochMillis, Json, Drained)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, appointmentDepositId)
          bindString(1, serviceAppointmentId)
          bindString(2, kind)
          bindLong(3, occurredAt)
          bindString(4, payload)
          bindLong(5, audited)
        }
    notifyQueries(1914137296) { emit ->
      emit("AppointmentDepositMirror")
    }
    return result
  }

  public fun replaceAppointmentDeposit(
    appointmentDepositId: String,
    serviceAppointmentId: String,
    kind: String,
    occurredAt: Long,
    payload: String,
    audited: Long,
  ): QueryResult<Long> {
    // Replacing rewrites Drained from audited, so a drained deposit can return to the pending set.
    val result = driver.execute(-685683023, """
        |INSERT OR REPLACE INTO AppointmentDepositMirror(
        |    AppointmentDepositId, ServiceAppointmentId, Kind, OccurredEpochMillis, Json, Drained)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, appointmentDepositId)
          bindString(1, serviceAppointmentId)
          bindString(2, kind)
          bindLong(3, occurredAt)
          bindString(4, payload)
          bindLong(5, audited)
        }
    notifyQueries(-685683023) { emit ->
      emit("AppointmentDepositMirror")
    }
    return result
  }

  /**
   * Returns the Json of one deposit, or no row for an unknown id.
   */
  public fun selectAppointmentDepositById(id: String): Query<String> = SelectAppointmentDepositByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the deposits of one appointment, oldest first.
   */
  public fun selectAppointmentDepositsForAppointment(serviceAppointmentId: String): Query<String> = SelectAppointmentDepositsForAppointmentQuery(serviceAppointmentId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns every deposit, drained or not, oldest OccurredEpochMillis first.
   */
  public fun selectAllAppointmentDeposits(): Query<String> = Query(-589134991, arrayOf("AppointmentDepositMirror"), driver, "ServiceMirror.sq",
      "selectAllAppointmentDeposits", "SELECT Json FROM AppointmentDepositMirror ORDER BY OccurredEpochMillis ASC") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns up to limit deposits with Drained = 0, oldest first, for the drain to send.
   */
  public fun selectPendingAppointmentDeposits(limit: Long): Query<String> = SelectPendingAppointmentDepositsQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  public fun markAppointmentDepositsDrained(ids: Collection<String>): QueryResult<Long> {
    // Adds one placeholder per id, bound from index 0 in the collection's iteration order.
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """
        |UPDATE AppointmentDepositMirror SET Drained = 1 WHERE AppointmentDepositId IN $idsIndexes
        """.trimMargin(), ids.size) {
          var parameterIndex = 0
          ids.forEach {
            bindString(parameterIndex++, it)
          }
        }
    notifyQueries(2025644082) { emit ->
      emit("AppointmentDepositMirror")
    }
    return result
  }

  public fun deletePulledAppointmentDeposit(id: String): QueryResult<Long> {
    // Deletes the deposit whatever its Drained value.
    val result = driver.execute(-1628664976, "DELETE FROM AppointmentDepositMirror WHERE AppointmentDepositId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-1628664976) { emit ->
      emit("AppointmentDepositMirror")
    }
    return result
  }

  public fun upsertStaffSchedule(
    staffScheduleId: String,
    employeeId: String,
    json: String,
  ): QueryResult<Long> {
    // A repeat StaffScheduleId overwrites EmployeeId and Json.
    val result = driver.execute(-1440324090, """
        |INSERT OR REPLACE INTO StaffScheduleMirror(StaffScheduleId, EmployeeId, Json)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, staffScheduleId)
          bindString(1, employeeId)
          bindString(2, json)
        }
    notifyQueries(-1440324090) { emit ->
      emit("StaffScheduleMirror")
    }
    return result
  }

  /**
   * Returns every schedule; there is no ORDER BY.
   */
  public fun selectStaffSchedules(): Query<String> = Query(1569147962, arrayOf("StaffScheduleMirror"), driver, "ServiceMirror.sq",
      "selectStaffSchedules", "SELECT Json FROM StaffScheduleMirror") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the schedules of one employee, with no ORDER BY.
   */
  public fun selectStaffSchedulesForEmployee(employeeId: String): Query<String> = SelectStaffSchedulesForEmployeeQuery(employeeId) { cursor ->
    cursor.getString(0)!!
  }

  public fun deleteAllStaffSchedules(): QueryResult<Long> {
    // Empties the table and returns the number of rows removed.
    val result = driver.execute(-340784720, "DELETE FROM StaffScheduleMirror", 0) {
        }
    notifyQueries(-340784720) { emit ->
      emit("StaffScheduleMirror")
    }
    return result
  }

  public fun deleteStaffSchedule(id: String): QueryResult<Long> {
    val result = driver.execute(-760995062, "DELETE FROM StaffScheduleMirror WHERE StaffScheduleId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-760995062) { emit ->
      emit("StaffScheduleMirror")
    }
    return result
  }

  /**
   * Rows come back by Position ascending. Context is asserted non-null, like the other three
   * columns.
   */
  public fun <T : Any> selectOpenServiceTickets(mapper: (
    transactionId: String,
    isActive: Long,
    linesJson: String,
    context: String,
  ) -> T): Query<T> = Query(-579965222, arrayOf("OpenServiceTicketMirror"), driver, "ServiceMirror.sq",
      "selectOpenServiceTickets", "SELECT TransactionId, IsActive, LinesJson, Context FROM OpenServiceTicketMirror ORDER BY Position ASC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!
    )
  }

  public fun selectOpenServiceTickets(): Query<SelectOpenServiceTickets> = selectOpenServiceTickets(::SelectOpenServiceTickets)

  public fun insertOpenServiceTicket(
    transactionId: String,
    position: Long,
    isActive: Long,
    linesJson: String,
    context: String,
  ): QueryResult<Long> {
    // Position is stored so that selectOpenServiceTickets can restore the order. A ticket inserted
    // again under the same key replaces its earlier row, new position included.
    val result = driver.execute(1230285980, """
        |INSERT OR REPLACE INTO OpenServiceTicketMirror(TransactionId, Position, IsActive, LinesJson, Context)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, transactionId)
          bindLong(1, position)
          bindLong(2, isActive)
          bindString(3, linesJson)
          bindString(4, context)
        }
    notifyQueries(1230285980) { emit ->
      emit("OpenServiceTicketMirror")
    }
    return result
  }

  public fun deleteAllOpenServiceTickets(): QueryResult<Long> {
    // Clears all open tickets and returns the number removed.
    val result = driver.execute(-2056289968, "DELETE FROM OpenServiceTicketMirror", 0) {
        }
    notifyQueries(-2056289968) { emit ->
      emit("OpenServiceTicketMirror")
    }
    return result
  }

  /**
   * Keeps one payload per ParkedTicketId, and a repeat key replaces it.
   */
  public fun upsertHeldServiceContext(parkedTicketId: String, payload: String): QueryResult<Long> {
    val result = driver.execute(-1637204800, """
        |INSERT OR REPLACE INTO HeldServiceContextMirror(ParkedTicketId, Payload)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, parkedTicketId)
          bindString(1, payload)
        }
    notifyQueries(-1637204800) { emit ->
      emit("HeldServiceContextMirror")
    }
    return result
  }

  /**
   * Gives no row when nothing is held for that parked ticket.
   */
  public fun selectHeldServiceContext(parkedTicketId: String): Query<String> = SelectHeldServiceContextQuery(parkedTicketId) { cursor ->
    cursor.getString(0)!!
  }

  public fun deleteHeldServiceContext(parkedTicketId: String): QueryResult<Long> {
    // The result is 0 when nothing is held for that ticket.
    val result = driver.execute(-959577540, "DELETE FROM HeldServiceContextMirror WHERE ParkedTicketId = ?", 1) {
          bindString(0, parkedTicketId)
        }
    notifyQueries(-959577540) { emit ->
      emit("HeldServiceContextMirror")
    }
    return result
  }

  public fun ensureServicePostChargeProgress(ticketId: String): QueryResult<Long> {
    // Creates the progress row with only TicketId given, so the other columns take the table
    // defaults, and does nothing if the row exists. The complete, fail and rebook statements below
    // only update an existing row, so this call has to come first for them to have any effect.
    val result = driver.execute(-644392170, "INSERT OR IGNORE INTO ServicePostChargeProgress(TicketId) VALUES (?)", 1) {
          bindString(0, ticketId)
        }
    notifyQueries(-644392170) { emit ->
      emit("ServicePostChargeProgress")
    }
    return result
  }

  /**
   * Completing the step that last failed clears that failure.
   */
  public fun completeIssueBalances(ticketId: String): QueryResult<Long> {
    // With FailedStep 'IssueBalances', both FailedStep and LastError become NULL. With FailedStep
    // 'Appointment', both stay as they are, so a failure on another step is still reported. SQLite
    // works out each CASE from the row's old values, so the order of the two assignments does not
    // matter.
    val result = driver.execute(-856226251, """
        |UPDATE ServicePostChargeProgress
        |SET IssueBalancesComplete = 1,
        |    LastError = CASE WHEN FailedStep = 'IssueBalances' THEN NULL ELSE LastError END,
        |    FailedStep = CASE WHEN FailedStep = 'IssueBalances' THEN NULL ELSE FailedStep END
        |WHERE TicketId = ?
        """.trimMargin(), 1) {
          bindString(0, ticketId)
        }
    notifyQueries(-856226251) { emit ->
      emit("ServicePostChargeProgress")
    }
    return result
  }

  public fun completeAppointment(ticketId: String): QueryResult<Long> {
    // Works like completeIssueBalances, but clears the failure only when FailedStep is
    // 'Appointment'.
    val result = driver.execute(-1890986492, """
        |UPDATE ServicePostChargeProgress
        |SET AppointmentComplete = 1,
        |    LastError = CASE WHEN FailedStep = 'Appointment' THEN NULL ELSE LastError END,
        |    FailedStep = CASE WHEN FailedStep = 'Appointment' THEN NULL ELSE FailedStep END
        |WHERE TicketId = ?
        """.trimMargin(), 1) {
          bindString(0, ticketId)
        }
    notifyQueries(-1890986492) { emit ->
      emit("ServicePostChargeProgress")
    }
    return result
  }

  public fun completeCommissions(ticketId: String): QueryResult<Long> {
    // Sets CommissionsComplete and clears the failure only when FailedStep is 'Commissions'; a
    // failure on another step is kept.
    val result = driver.execute(1085446989, """
        |UPDATE ServicePostChargeProgress
        |SET CommissionsComplete = 1,
        |    LastError = CASE WHEN FailedStep = 'Commissions' THEN NULL ELSE LastError END,
        |    FailedStep = CASE WHEN FailedStep = 'Commissions' THEN NULL ELSE FailedStep END
        |WHERE TicketId = ?
        """.trimMargin(), 1) {
          bindString(0, ticketId)
        }
    notifyQueries(1085446989) { emit ->
      emit("ServicePostChargeProgress")
    }
    return result
  }

  public fun completeRedemptions(ticketId: String): QueryResult<Long> {
    // Sets RedemptionsComplete and clears the failure only when FailedStep is 'Redemptions'.
    val result = driver.execute(-934160883, """
        |UPDATE ServicePostChargeProgress
        |SET RedemptionsComplete = 1,
        |    LastError = CASE WHEN FailedStep = 'Redemptions' THEN NULL ELSE LastError END,
        |    FailedStep = CASE WHEN FailedStep = 'Redemptions' THEN NULL ELSE FailedStep END
        |WHERE TicketId = ?
        """.trimMargin(), 1) {
          bindString(0, ticketId)
        }
    notifyQueries(-934160883) { emit ->
      emit("ServicePostChargeProgress")
    }
    return result
  }

  public fun failPostChargeStep(
    failedStep: String?,
    lastError: String?,
    ticketId: String,
  ): QueryResult<Long> {
    // Leaves the four completion flags alone, so a later complete call for the same step clears
    // this failure. Passing null for both arguments clears the failure at once.
    val result = driver.execute(211661312, "UPDATE ServicePostChargeProgress SET FailedStep = ?, LastError = ? WHERE TicketId = ?", 3) {
          bindString(0, failedStep)
          bindString(1, lastError)
          bindString(2, ticketId)
        }
    notifyQueries(211661312) { emit ->
      emit("ServicePostChargeProgress")
    }
    return result
  }

  public fun rememberPostChargeRebook(
    rebookId: String?,
    rebookContext: String?,
    ticketId: String,
  ): QueryResult<Long> {
    // Stores the rebook id and context without touching the step state; passing nulls erases them.
    val result = driver.execute(1039070783, "UPDATE ServicePostChargeProgress SET RebookId = ?, RebookContext = ? WHERE TicketId = ?", 3) {
          bindString(0, rebookId)
          bindString(1, rebookContext)
          bindString(2, ticketId)
        }
    notifyQueries(1039070783) { emit ->
      emit("ServicePostChargeProgress")
    }
    return result
  }

  /**
   * The four flags come back as Longs asserted non-null, and the failure and rebook fields may be
   * null. An unknown ticket gives no row, which is also how a ticket looks before
   * ensureServicePostChargeProgress has run.
   */
  public fun <T : Any> selectServicePostChargeProgress(ticketId: String, mapper: (
    issueBalancesComplete: Long,
    appointmentComplete: Long,
    commissionsComplete: Long,
    redemptionsComplete: Long,
    failedStep: String?,
    lastError: String?,
    rebookId: String?,
    rebookContext: String?,
  ) -> T): Query<T> = SelectServicePostChargeProgressQuery(ticketId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)
    )
  }

  public fun selectServicePostChargeProgress(ticketId: String): Query<SelectServicePostChargeProgress> = selectServicePostChargeProgress(ticketId, ::SelectServicePostChargeProgress)

  /**
   * A ticket is complete only once all four steps are.
   */
  public fun <T : Any> selectIncompleteServicePostChargeProgress(mapper: (
    ticketId: String,
    issueBalancesComplete: Long,
    appointmentComplete: Long,
    commissionsComplete: Long,
    redemptionsComplete: Long,
    failedStep: String?,
    lastError: String?,
    rebookId: String?,
    rebookContext: String?,
  ) -> T): Query<T> = Query(1478501850, arrayOf("ServicePostChargeProgress"), driver, "ServiceMirror.sq",
      "selectIncompleteServicePostChargeProgress", """
      |SELECT TicketId, IssueBalancesComplete, AppointmentComplete, CommissionsComplete, RedemptionsComplete, FailedStep,
      |    LastError, RebookId, RebookContext
      |FROM ServicePostChargeProgress
      |WHERE IssueBalancesComplete = 0 OR AppointmentComplete = 0 OR CommissionsComplete = 0 OR RedemptionsComplete = 0
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)
    )
  }

  /**
   * Maps into ServicePostChargeProgress, whose nine parameters follow the selected columns,
   * TicketId first. A ticket with flags 1, 1, 0, 1 is listed, and one with all four at 1 is not.
   */
  public fun selectIncompleteServicePostChargeProgress(): Query<ServicePostChargeProgress> = selectIncompleteServicePostChargeProgress(::ServicePostChargeProgress)

  public fun deleteServicePostChargeProgress(ticketId: String): QueryResult<Long> {
    // After the delete, the complete and fail statements for that ticket match nothing until
    // ensureServicePostChargeProgress runs again.
    val result = driver.execute(50263625, "DELETE FROM ServicePostChargeProgress WHERE TicketId = ?", 1) {
          bindString(0, ticketId)
        }
    notifyQueries(50263625) { emit ->
      emit("ServicePostChargeProgress")
    }
    return result
  }

  /**
   * Keeps id so that runs after a notification bind the same value. It listens on
   * ServiceAppointmentMirror, which every appointment write in this class notifies.
   */
  private inner class SelectServiceAppointmentByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ServiceAppointmentMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ServiceAppointmentMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1240471270, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM ServiceAppointmentMirror WHERE ServiceAppointmentId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    /**
     * The label joins the source file name and the query name, and shows up wherever the query is
     * printed.
     */
    override fun toString(): String = "ServiceMirror.sq:selectServiceAppointmentById"
  }

  private inner class SelectTodayServiceAppointmentsQuery<out T : Any>(
    public val startMs: Long,
    public val endMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ServiceAppointmentMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ServiceAppointmentMirror", listener = listener)
    }

    /**
     * startMs is bound to the inclusive >= bound and endMs to the exclusive < bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1922404346, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM ServiceAppointmentMirror
        |WHERE StartEpochMillis >= ? AND StartEpochMillis < ?
        |ORDER BY StartEpochMillis ASC
        """.trimMargin(), mapper, 2) {
      bindLong(0, startMs)
      bindLong(1, endMs)
    }

    override fun toString(): String = "ServiceMirror.sq:selectTodayServiceAppointments"
  }

  private inner class SelectTodayServiceAppointmentsForEmployeeQuery<out T : Any>(
    public val employeeId: String,
    public val startMs: Long,
    public val endMs: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ServiceAppointmentMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ServiceAppointmentMirror", listener = listener)
    }

    /**
     * There are three placeholders: the employee first, then the two ends of the window in order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1498343759, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM ServiceAppointmentMirror
        |WHERE EmployeeId = ? AND StartEpochMillis >= ? AND StartEpochMillis < ?
        |ORDER BY StartEpochMillis ASC
        """.trimMargin(), mapper, 3) {
      bindString(0, employeeId)
      bindLong(1, startMs)
      bindLong(2, endMs)
    }

    override fun toString(): String = "ServiceMirror.sq:selectTodayServiceAppointmentsForEmployee"
  }

  /**
   * Runs the same SQL as SelectTodayServiceAppointmentsQuery; only the parameter names and the
   * toString label differ.
   */
  private inner class SelectServiceAppointmentsBetweenQuery<out T : Any>(
    public val windowStartEpochMillis: Long,
    public val windowEndEpochMillis: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ServiceAppointmentMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ServiceAppointmentMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1595576003, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM ServiceAppointmentMirror
        |WHERE StartEpochMillis >= ? AND StartEpochMillis < ?
        |ORDER BY StartEpochMillis ASC
        """.trimMargin(), mapper, 2) {
      bindLong(0, windowStartEpochMillis)
      bindLong(1, windowEndEpochMillis)
    }

    override fun toString(): String = "ServiceMirror.sq:selectServiceAppointmentsBetween"
  }

  private inner class SelectPendingServiceAppointmentsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ServiceAppointmentMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ServiceAppointmentMirror", listener = listener)
    }

    /**
     * LIMIT ? takes the bound limit. SQLite treats a negative limit as no upper bound, so every
     * pending row would come back.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(670761584, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError, MutationVersion
        |FROM ServiceAppointmentMirror WHERE SyncStatus = 'PendingPush'
        |ORDER BY StartEpochMillis ASC
        |LIMIT ?
        """.trimMargin(), mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "ServiceMirror.sq:selectPendingServiceAppointments"
  }

  private inner class SelectCustomerPackageBalanceOrdinalByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CustomerPackageBalanceMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CustomerPackageBalanceMirror", listener = listener)
    }

    /**
     * Returns a single column; an unknown id gives no rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1427221807, "SELECT IssuanceOrdinal FROM CustomerPackageBalanceMirror WHERE CustomerPackageBalanceId = ?", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ServiceMirror.sq:selectCustomerPackageBalanceOrdinalById"
  }

  private inner class NextCustomerPackageBalanceOrdinalQuery<out T : Any>(
    public val ticketId: String,
    public val servicePackageId: String,
    public val customerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CustomerPackageBalanceMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CustomerPackageBalanceMirror", listener = listener)
    }

    /**
     * MAX over no rows is NULL, NULL + 1 stays NULL, and COALESCE turns that into 0. With ordinals
     * 0 and 1 stored the result is 2. The value is worked out from the mirror alone, at query
     * time.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1222907064, """
        |SELECT COALESCE(MAX(IssuanceOrdinal) + 1, 0) FROM CustomerPackageBalanceMirror
        |WHERE TicketId = ? AND ServicePackageId = ? AND CustomerId = ?
        """.trimMargin(), mapper, 3) {
      bindString(0, ticketId)
      bindString(1, servicePackageId)
      bindString(2, customerId)
    }

    override fun toString(): String = "ServiceMirror.sq:nextCustomerPackageBalanceOrdinal"
  }

  private inner class CountCustomerPackageBalancesByIssueKeyQuery<out T : Any>(
    public val ticketId: String,
    public val servicePackageId: String,
    public val customerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CustomerPackageBalanceMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CustomerPackageBalanceMirror", listener = listener)
    }

    /**
     * Counts rows under the same three-part key that NextCustomerPackageBalanceOrdinalQuery scans.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2052650991, """
        |SELECT COUNT(*) FROM CustomerPackageBalanceMirror
        |WHERE TicketId = ? AND ServicePackageId = ? AND CustomerId = ?
        """.trimMargin(), mapper, 3) {
      bindString(0, ticketId)
      bindString(1, servicePackageId)
      bindString(2, customerId)
    }

    override fun toString(): String = "ServiceMirror.sq:countCustomerPackageBalancesByIssueKey"
  }

  private inner class CountUndrainedRedemptionsForBalanceQuery<out T : Any>(
    public val customerPackageBalanceId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PackageWalletEntryMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PackageWalletEntryMirror", listener = listener)
    }

    /**
     * Kind is compared with the literal text 'Redeemed', so entries of any other Kind are not
     * counted.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(74532010, """
        |SELECT COUNT(*) FROM PackageWalletEntryMirror
        |WHERE CustomerPackageBalanceId = ? AND Kind = 'Redeemed' AND Drained = 0
        """.trimMargin(), mapper, 1) {
      bindString(0, customerPackageBalanceId)
    }

    override fun toString(): String = "ServiceMirror.sq:countUndrainedRedemptionsForBalance"
  }

  private inner class SelectCustomerPackageBalanceByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CustomerPackageBalanceMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CustomerPackageBalanceMirror", listener = listener)
    }

    /**
     * Matches on the balance id; an unknown id gives no rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1825963356, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM CustomerPackageBalanceMirror WHERE CustomerPackageBalanceId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ServiceMirror.sq:selectCustomerPackageBalanceById"
  }

  private inner class SelectCustomerPackageBalanceByIssueKeyQuery<out T : Any>(
    public val ticketId: String,
    public val servicePackageId: String,
    public val customerId: String,
    public val issuanceOrdinal: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CustomerPackageBalanceMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CustomerPackageBalanceMirror", listener = listener)
    }

    /**
     * There are four placeholders: the three parts of the issue key, then the ordinal.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1611068017, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM CustomerPackageBalanceMirror
        |WHERE TicketId = ? AND ServicePackageId = ? AND CustomerId = ? AND IssuanceOrdinal = ?
        """.trimMargin(), mapper, 4) {
      bindString(0, ticketId)
      bindString(1, servicePackageId)
      bindString(2, customerId)
      bindLong(3, issuanceOrdinal)
    }

    override fun toString(): String = "ServiceMirror.sq:selectCustomerPackageBalanceByIssueKey"
  }

  private inner class SelectCustomerPackageBalancesForCustomerQuery<out T : Any>(
    public val customerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CustomerPackageBalanceMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CustomerPackageBalanceMirror", listener = listener)
    }

    /**
     * ExpiryEpochMillis IS NULL evaluates to 0 or 1, so dated balances (0) come before undated
     * ones (1), and the dated ones are then sorted by expiry. Expiries 500, NULL and 200 come back
     * as 200, 500, NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1544492538, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError
        |FROM CustomerPackageBalanceMirror WHERE CustomerId = ?
        |ORDER BY ExpiryEpochMillis IS NULL, ExpiryEpochMillis ASC
        """.trimMargin(), mapper, 1) {
      bindString(0, customerId)
    }

    override fun toString(): String = "ServiceMirror.sq:selectCustomerPackageBalancesForCustomer"
  }

  private inner class SelectPendingCustomerPackageBalancesQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CustomerPackageBalanceMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CustomerPackageBalanceMirror", listener = listener)
    }

    /**
     * Rows are ordered by IssuanceOrdinal alone, so balances from different tickets that share an
     * ordinal come back in whatever order SQLite picks.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1651821222, """
        |SELECT Json, SyncStatus, LastSyncDirection, DrainedTimestamp, LastSyncError, MutationVersion
        |FROM CustomerPackageBalanceMirror WHERE SyncStatus = 'PendingPush'
        |ORDER BY IssuanceOrdinal ASC
        |LIMIT ?
        """.trimMargin(), mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "ServiceMirror.sq:selectPendingCustomerPackageBalances"
  }

  private inner class SelectPackageRedemptionOperationQuery<out T : Any>(
    public val operationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PackageRedemptionOperation", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PackageRedemptionOperation", listener = listener)
    }

    /**
     * Listens on PackageRedemptionOperation, a table that none of the writes in this class notify.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1151458604, "SELECT CustomerPackageBalanceId, Applied, Error FROM PackageRedemptionOperation WHERE OperationId = ?", mapper, 1) {
      bindString(0, operationId)
    }

    override fun toString(): String = "ServiceMirror.sq:selectPackageRedemptionOperation"
  }

  private inner class SelectPackageWalletEntryByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PackageWalletEntryMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PackageWalletEntryMirror", listener = listener)
    }

    /**
     * Selects Drained next to Json so the caller can tell a sent entry from a pending one.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(120506051, "SELECT Json, Drained FROM PackageWalletEntryMirror WHERE PackageWalletEntryId = ?", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ServiceMirror.sq:selectPackageWalletEntryById"
  }

  private inner class SelectPackageWalletEntriesForBalanceQuery<out T : Any>(
    public val customerPackageBalanceId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PackageWalletEntryMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PackageWalletEntryMirror", listener = listener)
    }

    /**
     * Orders by OccurredEpochMillis ascending, and binds one balance id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1841181982, """
        |SELECT Json FROM PackageWalletEntryMirror WHERE CustomerPackageBalanceId = ?
        |ORDER BY OccurredEpochMillis ASC
        """.trimMargin(), mapper, 1) {
      bindString(0, customerPackageBalanceId)
    }

    override fun toString(): String = "ServiceMirror.sq:selectPackageWalletEntriesForBalance"
  }

  private inner class SelectPackageWalletEntriesForCustomerQuery<out T : Any>(
    public val customerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PackageWalletEntryMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PackageWalletEntryMirror", listener = listener)
    }

    /**
     * Same ordering as the per-balance query, filtered by CustomerId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1288938648, """
        |SELECT Json FROM PackageWalletEntryMirror WHERE CustomerId = ?
        |ORDER BY OccurredEpochMillis ASC
        """.trimMargin(), mapper, 1) {
      bindString(0, customerId)
    }

    override fun toString(): String = "ServiceMirror.sq:selectPackageWalletEntriesForCustomer"
  }

  private inner class SelectPendingPackageWalletEntriesQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PackageWalletEntryMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PackageWalletEntryMirror", listener = listener)
    }

    /**
     * The bound limit caps the batch, and the oldest undrained entries come first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1899937238, """
        |SELECT Json FROM PackageWalletEntryMirror WHERE Drained = 0
        |ORDER BY OccurredEpochMillis ASC
        |LIMIT ?
        """.trimMargin(), mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "ServiceMirror.sq:selectPendingPackageWalletEntries"
  }

  private inner class SelectAppointmentDepositByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AppointmentDepositMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AppointmentDepositMirror", listener = listener)
    }

    /**
     * Returns one column, Json; an unknown id gives no rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1357192943, "SELECT Json FROM AppointmentDepositMirror WHERE AppointmentDepositId = ?", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ServiceMirror.sq:selectAppointmentDepositById"
  }

  private inner class SelectAppointmentDepositsForAppointmentQuery<out T : Any>(
    public val serviceAppointmentId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AppointmentDepositMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AppointmentDepositMirror", listener = listener)
    }

    /**
     * Filters by ServiceAppointmentId and returns the oldest deposit first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1330727092, """
        |SELECT Json FROM AppointmentDepositMirror WHERE ServiceAppointmentId = ?
        |ORDER BY OccurredEpochMillis ASC
        """.trimMargin(), mapper, 1) {
      bindString(0, serviceAppointmentId)
    }

    override fun toString(): String = "ServiceMirror.sq:selectAppointmentDepositsForAppointment"
  }

  private inner class SelectPendingAppointmentDepositsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("AppointmentDepositMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("AppointmentDepositMirror", listener = listener)
    }

    /**
     * Returns Drained = 0 deposits, oldest first, capped by the bound limit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(156017851, """
        |SELECT Json FROM AppointmentDepositMirror WHERE Drained = 0
        |ORDER BY OccurredEpochMillis ASC
        |LIMIT ?
        """.trimMargin(), mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "ServiceMirror.sq:selectPendingAppointmentDeposits"
  }

  private inner class SelectStaffSchedulesForEmployeeQuery<out T : Any>(
    public val employeeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("StaffScheduleMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("StaffScheduleMirror", listener = listener)
    }

    /**
     * There is no ORDER BY, so one employee's schedules come back in unspecified order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(659051005, "SELECT Json FROM StaffScheduleMirror WHERE EmployeeId = ?", mapper, 1) {
      bindString(0, employeeId)
    }

    override fun toString(): String = "ServiceMirror.sq:selectStaffSchedulesForEmployee"
  }

  private inner class SelectHeldServiceContextQuery<out T : Any>(
    public val parkedTicketId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("HeldServiceContextMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("HeldServiceContextMirror", listener = listener)
    }

    /**
     * Reads the Payload column of the held context for one parked ticket.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(908189517, "SELECT Payload FROM HeldServiceContextMirror WHERE ParkedTicketId = ?", mapper, 1) {
      bindString(0, parkedTicketId)
    }

    override fun toString(): String = "ServiceMirror.sq:selectHeldServiceContext"
  }

  private inner class SelectServicePostChargeProgressQuery<out T : Any>(
    public val ticketId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ServicePostChargeProgress", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ServicePostChargeProgress", listener = listener)
    }

    /**
     * Selects eight columns without TicketId, since the caller already supplies it; the column
     * order matches the mapper in selectServicePostChargeProgress.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1979943912, """
        |SELECT IssueBalancesComplete, AppointmentComplete, CommissionsComplete, RedemptionsComplete, FailedStep, LastError,
        |    RebookId, RebookContext
        |FROM ServicePostChargeProgress WHERE TicketId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, ticketId)
    }

    override fun toString(): String = "ServiceMirror.sq:selectServicePostChargeProgress"
  }
}
