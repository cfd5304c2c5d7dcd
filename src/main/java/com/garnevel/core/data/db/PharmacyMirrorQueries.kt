/*
 * Stores and reads local mirror tables for inventory lots, drug labels, drug interactions, patient
 * allergies, medications, dispensed labels, compliance logs, insurance claims, clinical alerts and
 * patient consents, each row carrying its payload as a Json string. Write methods run one SQL
 * statement through the shared SqlDriver and then call notifyQueries with the table name they
 * touched. Read methods return Query objects that run only when executed and register listeners on
 * those same table names, so a listening query re-runs after a write. Tables with a Drained flag
 * form an outbox: selectPending* reads rows with Drained = 0 up to a limit, and the matching
 * mark*Drained sets the flag for a set of ids.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies the driver, notifyQueries, createArguments and
 * transaction support. Reads here are lazy, and writes execute right away. Each table name passed
 * to emit in a write must match the name a read query listens on, or that query will not refresh.
 */
public class PharmacyMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every lot Json for one product. SelectLotsForProductQuery sets the sort order. The
   * mapper reads column 0, and a NULL Json value would make the !! throw NullPointerException.
   */
  public fun selectLotsForProduct(productId: String): Query<String> = SelectLotsForProductQuery(productId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The WHERE clause matches on InventoryLotId only. Callers choose executeAsOneOrNull,
   * executeAsList or a similar call to handle zero or several rows.
   */
  public fun selectLotById(id: String): Query<String> = SelectLotByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Takes no parameter, so it uses the Query factory directly and does not need an inner class. It
   * still listens on InventoryLotMirror, so any upsert or delete on lots re-runs it.
   */
  public fun selectAllLotIds(): Query<String> = Query(363693842, arrayOf("InventoryLotMirror"), driver, "PharmacyMirror.sq", "selectAllLotIds", "SELECT InventoryLotId FROM InventoryLotMirror") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * COUNT(*) always yields exactly one non-NULL row, so the !! cannot fire here. An empty table
   * yields 0.
   */
  public fun countInventoryLots(): Query<Long> = Query(81831465, arrayOf("InventoryLotMirror"), driver, "PharmacyMirror.sq", "countInventoryLots", "SELECT COUNT(*) FROM InventoryLotMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * SelectDrugLabelForProductQuery adds LIMIT 1, so when several labels share a ProductId only one
   * Json comes back. The SQL has no ORDER BY, so it does not choose which one.
   */
  public fun selectDrugLabelForProduct(productId: String): Query<String> = SelectDrugLabelForProductQuery(productId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts every label row. Use it together with selectDrugLabelForProduct when deciding whether
   * the label table has been filled at all.
   */
  public fun countDrugLabels(): Query<Long> = Query(110957620, arrayOf("DrugLabelMirror"), driver, "PharmacyMirror.sq", "countDrugLabels", "SELECT COUNT(*) FROM DrugLabelMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Only rows stored with isActive = 1 appear. A row upserted with any other value stays in the
   * table but is filtered out until it is upserted again with 1.
   */
  public fun selectActiveDrugInteractions(): Query<String> = Query(1983269725, arrayOf("DrugInteractionMirror"), driver, "PharmacyMirror.sq", "selectActiveDrugInteractions", "SELECT Json FROM DrugInteractionMirror WHERE IsActive = 1") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts inactive rows too, so the result can be larger than the number of rows
   * selectActiveDrugInteractions returns.
   */
  public fun countDrugInteractions(): Query<Long> = Query(-1534137066, arrayOf("DrugInteractionMirror"), driver, "PharmacyMirror.sq", "countDrugInteractions", "SELECT COUNT(*) FROM DrugInteractionMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Filters on IsActive = 1 but ignores Drained, so an allergy stays visible here after
   * markAllergiesDrained.
   */
  public fun selectAllergiesForCustomer(customerId: String): Query<String> = SelectAllergiesForCustomerQuery(customerId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Pending means Drained = 0, whatever IsActive holds, so inactive allergies are also returned
   * until they are marked drained.
   */
  public fun selectPendingAllergies(limit: Long): Query<String> = SelectPendingAllergiesQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns active medications only. This table has no Drained column, so no pending query or mark
   * method exists for it.
   */
  public fun selectMedicationsForCustomer(customerId: String):
      Query<String> = SelectMedicationsForCustomerQuery(customerId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns every label for the ticket, drained or not.
   */
  public fun selectLabelsForTicket(ticketId: String): Query<String> = SelectLabelsForTicketQuery(ticketId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns at most limit label rows with Drained = 0. They stop appearing only after
   * markLabelsDrained sets their flag.
   */
  public fun selectPendingLabels(limit: Long): Query<String> = SelectPendingLabelsQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts all dispensed label rows, drained or pending.
   */
  public fun countDispensedLabels(): Query<Long> = Query(1794756145, arrayOf("DispensedDrugLabelMirror"), driver, "PharmacyMirror.sq", "countDispensedLabels", "SELECT COUNT(*) FROM DispensedDrugLabelMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns up to limit logs whose Drained is still 0. insertComplianceLog always writes 0, so
   * each newly inserted log shows up here.
   */
  public fun selectPendingComplianceLogs(limit: Long): Query<String>
      = SelectPendingComplianceLogsQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns all logs for the ticket regardless of Drained.
   */
  public fun selectComplianceLogsForTicket(ticketId: String):
      Query<String> = SelectComplianceLogsForTicketQuery(ticketId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts every compliance log row.
   */
  public fun countComplianceLogs(): Query<Long> = Query(1836184159, arrayOf("ComplianceLogMirror"), driver, "PharmacyMirror.sq", "countComplianceLogs", "SELECT COUNT(*) FROM ComplianceLogMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * LIMIT 1 returns at most one claim for the ticket, even if several rows share that TicketId.
   */
  public fun selectClaimForTicket(ticketId: String): Query<String> =
      SelectClaimForTicketQuery(ticketId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns up to limit claims with Drained = 0. markInsuranceClaimsDrained removes them from this
   * result.
   */
  public fun selectPendingInsuranceClaims(limit: Long): Query<String> = SelectPendingInsuranceClaimsQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts all claim rows, drained or pending.
   */
  public fun countInsuranceClaims(): Query<Long> = Query(1426003932, arrayOf("InsuranceClaimMirror"), driver, "PharmacyMirror.sq", "countInsuranceClaims", "SELECT COUNT(*) FROM InsuranceClaimMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The lookup is by DispensedDrugLabelId, and the result is the Json column only.
   */
  public fun selectDispensedDrugLabelById(id: String): Query<String> =
      SelectDispensedDrugLabelByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The lookup is by ComplianceLogId. The query listens on ComplianceLogMirror like the other log
   * reads.
   */
  public fun selectComplianceLogById(id: String): Query<String> =
      SelectComplianceLogByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * The lookup is by InsuranceClaimId. It re-runs after insertInsuranceClaim or
   * markInsuranceClaimsDrained.
   */
  public fun selectInsuranceClaimById(id: String): Query<String> =
      SelectInsuranceClaimByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns every alert for the ticket regardless of Drained.
   */
  public fun selectClinicalAlertsForTicket(ticketId: String):
      Query<String> = SelectClinicalAlertsForTicketQuery(ticketId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns up to limit alerts with Drained = 0. markClinicalAlertsDrained takes them out of this
   * result.
   */
  public fun selectPendingClinicalAlerts(limit: Long): Query<String>
      = SelectPendingClinicalAlertsQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts all clinical alert rows.
   */
  public fun countClinicalAlerts(): Query<Long> = Query(1602144639, arrayOf("ClinicalAlertMirror"), driver, "PharmacyMirror.sq", "countClinicalAlerts", "SELECT COUNT(*) FROM ClinicalAlertMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Has no IsActive or Drained filter, so every consent row for the customer is returned.
   */
  public fun selectConsentsForCustomer(customerId: String): Query<String>
      = SelectConsentsForCustomerQuery(customerId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns up to limit consents with Drained = 0, the state insertPatientConsent always writes.
   */
  public fun selectPendingPatientConsents(limit: Long): Query<String>
      = SelectPendingPatientConsentsQuery(limit) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE in SQLite deletes a row that conflicts on a unique key and inserts the new
   * one, so every listed column is overwritten. A null expiryDate is stored as SQL NULL, which
   * selectLotsForProduct sorts last.
   */
  public fun upsertInventoryLot(
    id: String,
    productId: String,
    json: String,
    lotNo: String,
    expiryDate: String?,
    batchStatus: String,
    quantity: String,
  ): QueryResult<Long> {
    // trimMargin strips each line's leading whitespace up to and including the '|', leaving a
    // two-line statement. The 7 must equal the number of placeholders.
    val result = driver.execute(1521054558,
        """
        |INSERT OR REPLACE INTO InventoryLotMirror(InventoryLotId, ProductId, Json, LotNo, ExpiryDate, BatchStatus, Quantity)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          // Bind indexes start at 0 and follow the column order in the INSERT list. Reordering
          // columns without reordering binds would store values in the wrong columns.
          bindString(0, id)
          bindString(1, productId)
          bindString(2, json)
          bindString(3, lotNo)
          // Passing null binds SQL NULL rather than a string.
          bindString(4, expiryDate)
          bindString(5, batchStatus)
          bindString(6, quantity)
        }
    // Runs after the write so listeners on InventoryLotMirror re-query new data. Inside a
    // transaction, TransacterImpl holds the notification until commit.
    notifyQueries(1521054558) { emit ->
      emit("InventoryLotMirror")
    }
    return result
  }

  /**
   * Removes every lot row for the product in one statement. Listeners on InventoryLotMirror are
   * notified even when no row matched.
   */
  public fun deleteLotsForProduct(productId: String): QueryResult<Long> {
    val result = driver.execute(-54198003, """DELETE FROM InventoryLotMirror WHERE ProductId = ?""", 1) {
          bindString(0, productId)
        }
    notifyQueries(-54198003) { emit ->
      emit("InventoryLotMirror")
    }
    return result
  }

  /**
   * Deletes one lot by id. An unknown id changes nothing, but listeners are still notified.
   */
  public fun deleteLotById(id: String): QueryResult<Long> {
    val result = driver.execute(1490813470, """DELETE FROM InventoryLotMirror WHERE InventoryLotId = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(1490813470) { emit ->
      emit("InventoryLotMirror")
    }
    return result
  }

  /**
   * Replaces the label by DrugLabelId. Because selectDrugLabelForProduct uses LIMIT 1, two ids
   * with the same productId can leave it returning either one.
   */
  public fun upsertDrugLabel(
    id: String,
    productId: String,
    json: String,
  ): QueryResult<Long> {
    val result = driver.execute(-248416053,
        """INSERT OR REPLACE INTO DrugLabelMirror(DrugLabelId, ProductId, Json) VALUES (?, ?, ?)""",
        3) {
          bindString(0, id)
          bindString(1, productId)
          bindString(2, json)
        }
    notifyQueries(-248416053) { emit ->
      emit("DrugLabelMirror")
    }
    return result
  }

  /**
   * isActive is stored as an integer. Only 1 makes the row visible to
   * selectActiveDrugInteractions.
   */
  public fun upsertDrugInteraction(
    id: String,
    json: String,
    isActive: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1698286249,
        """INSERT OR REPLACE INTO DrugInteractionMirror(DrugInteractionId, Json, IsActive) VALUES (?, ?, ?)""",
        3) {
          bindString(0, id)
          bindString(1, json)
          bindLong(2, isActive)
        }
    notifyQueries(1698286249) { emit ->
      emit("DrugInteractionMirror")
    }
    return result
  }

  /**
   * The caller supplies drained. Re-upserting an allergy with drained = 0 puts it back into
   * selectPendingAllergies, and 1 keeps it out.
   */
  public fun upsertPatientAllergy(
    id: String,
    customerId: String,
    json: String,
    isActive: Long,
    drained: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1835475332,
        """
        |INSERT OR REPLACE INTO PatientAllergyMirror(PatientAllergyId, CustomerId, Json, IsActive, Drained)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, customerId)
          bindString(2, json)
          bindLong(3, isActive)
          bindLong(4, drained)
        }
    notifyQueries(1835475332) { emit ->
      emit("PatientAllergyMirror")
    }
    return result
  }

  /**
   * Sets Drained = 1 for every allergy whose id is in ids. Ids that match no row are ignored by
   * the UPDATE.
   */
  public fun markAllergiesDrained(ids: Collection<String>): QueryResult<Long> {
    // Builds a parenthesized list of ids.size placeholders, for example three placeholders for
    // three ids.
    val idsIndexes = createArguments(count = ids.size)
    // The SQL text changes with the number of ids, so null is passed as the statement identifier
    // instead of a fixed number. The parameter count is ids.size.
    val result = driver.execute(null, """UPDATE PatientAllergyMirror SET Drained = 1 WHERE PatientAllergyId IN $idsIndexes""", ids.size) {
              // Binds each id at its position in iteration order, so index 0 fills the first
              // placeholder.
              ids.forEachIndexed { index, id ->
                bindString(index, id)
              }
            }
    // Notifies on PatientAllergyMirror, as in the other writes, even though execute used a null
    // identifier.
    notifyQueries(1465116992) { emit ->
      emit("PatientAllergyMirror")
    }
    return result
  }

  /**
   * Overwrites the medication row. Passing any isActive other than 1 hides it from
   * selectMedicationsForCustomer.
   */
  public fun upsertPatientMedication(
    id: String,
    customerId: String,
    json: String,
    isActive: Long,
  ): QueryResult<Long> {
    val result = driver.execute(883498571,
        """
        |INSERT OR REPLACE INTO PatientMedicationMirror(PatientMedicationId, CustomerId, Json, IsActive)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, id)
          bindString(1, customerId)
          bindString(2, json)
          bindLong(3, isActive)
        }
    notifyQueries(883498571) { emit ->
      emit("PatientMedicationMirror")
    }
    return result
  }

  /**
   * Both printCount and drained come from the caller. Re-upserting with drained = 0 makes the
   * label pending again.
   */
  public fun upsertDispensedDrugLabel(
    id: String,
    ticketId: String,
    lineItemId: String,
    json: String,
    printCount: Long,
    drained: Long,
  ): QueryResult<Long> {
    val result = driver.execute(443099286,
        """
        |INSERT OR REPLACE INTO DispensedDrugLabelMirror(DispensedDrugLabelId, TicketId, LineItemId, Json, PrintCount, Drained)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, ticketId)
          bindString(2, lineItemId)
          bindString(3, json)
          bindLong(4, printCount)
          bindLong(5, drained)
        }
    notifyQueries(443099286) { emit ->
      emit("DispensedDrugLabelMirror")
    }
    return result
  }

  /**
   * Flags the given labels as drained so selectPendingLabels skips them. Duplicate ids in the
   * collection bind the same value twice and match the row once.
   */
  public fun markLabelsDrained(ids: Collection<String>): QueryResult<Long> {
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """UPDATE DispensedDrugLabelMirror SET Drained = 1 WHERE DispensedDrugLabelId IN $idsIndexes""", ids.size) {
              ids.forEachIndexed { index, id ->
                bindString(index, id)
              }
            }
    notifyQueries(-829599151) { emit ->
      emit("DispensedDrugLabelMirror")
    }
    return result
  }

  /**
   * Drained is written as the literal 0 in the SQL and is not bound. Re-inserting an existing log
   * id therefore replaces the row and makes it pending again.
   */
  public fun insertComplianceLog(
    id: String,
    ticketId: String,
    productId: String,
    action: String,
    json: String,
    batchNo: String,
  ): QueryResult<Long> {
    // Six placeholders fill seven columns because Drained is a literal. The 6 and the bind indexes
    // 0 to 5 must agree with that.
    val result = driver.execute(-178906634,
        """
        |INSERT OR REPLACE INTO ComplianceLogMirror(ComplianceLogId, TicketId, ProductId, Action, Json, Drained, BatchNo)
        |VALUES (?, ?, ?, ?, ?, 0, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, ticketId)
          bindString(2, productId)
          bindString(3, action)
          bindString(4, json)
          bindString(5, batchNo)
        }
    notifyQueries(-178906634) { emit ->
      emit("ComplianceLogMirror")
    }
    return result
  }

  /**
   * Marks the given compliance logs drained. selectComplianceLogsForTicket still returns them
   * afterwards.
   */
  public fun markComplianceLogsDrained(ids: Collection<String>): QueryResult<Long> {
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """UPDATE ComplianceLogMirror SET Drained = 1 WHERE ComplianceLogId IN $idsIndexes""", ids.size) {
              ids.forEachIndexed { index, id ->
                bindString(index, id)
              }
            }
    notifyQueries(-563165562) { emit ->
      emit("ComplianceLogMirror")
    }
    return result
  }

  /**
   * Always writes Drained = 0. Re-inserting an existing claim id replaces its Json and resets it
   * to pending.
   */
  public fun insertInsuranceClaim(
    id: String,
    ticketId: String,
    json: String,
  ): QueryResult<Long> {
    val result = driver.execute(1115097685,
        """
        |INSERT OR REPLACE INTO InsuranceClaimMirror(InsuranceClaimId, TicketId, Json, Drained)
        |VALUES (?, ?, ?, 0)
        """.trimMargin(), 3) {
          bindString(0, id)
          bindString(1, ticketId)
          bindString(2, json)
        }
    notifyQueries(1115097685) { emit ->
      emit("InsuranceClaimMirror")
    }
    return result
  }

  /**
   * Sets Drained = 1 for the listed claims so selectPendingInsuranceClaims moves past them.
   */
  public fun markInsuranceClaimsDrained(ids: Collection<String>): QueryResult<Long> {
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """UPDATE InsuranceClaimMirror SET Drained = 1 WHERE InsuranceClaimId IN $idsIndexes""", ids.size) {
              ids.forEachIndexed { index, id ->
                bindString(index, id)
              }
            }
    notifyQueries(783380877) { emit ->
      emit("InsuranceClaimMirror")
    }
    return result
  }

  /**
   * Writes the alert with Drained fixed at 0. A repeated id replaces the earlier row and makes it
   * pending again.
   */
  public fun insertClinicalAlert(
    id: String,
    ticketId: String,
    json: String,
  ): QueryResult<Long> {
    val result = driver.execute(1891753686,
        """
        |INSERT OR REPLACE INTO ClinicalAlertMirror(ClinicalAlertId, TicketId, Json, Drained)
        |VALUES (?, ?, ?, 0)
        """.trimMargin(), 3) {
          bindString(0, id)
          bindString(1, ticketId)
          bindString(2, json)
        }
    notifyQueries(1891753686) { emit ->
      emit("ClinicalAlertMirror")
    }
    return result
  }

  /**
   * Marks the listed alerts drained. selectClinicalAlertsForTicket does not look at Drained, so it
   * is unaffected.
   */
  public fun markClinicalAlertsDrained(ids: Collection<String>): QueryResult<Long> {
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """UPDATE ClinicalAlertMirror SET Drained = 1 WHERE ClinicalAlertId IN $idsIndexes""", ids.size) {
              ids.forEachIndexed { index, id ->
                bindString(index, id)
              }
            }
    notifyQueries(-541611162) { emit ->
      emit("ClinicalAlertMirror")
    }
    return result
  }

  /**
   * Writes the consent with Drained = 0, which makes it visible to selectPendingPatientConsents.
   */
  public fun insertPatientConsent(
    id: String,
    customerId: String,
    json: String,
  ): QueryResult<Long> {
    val result = driver.execute(1703521832,
        """
        |INSERT OR REPLACE INTO PatientConsentMirror(PatientConsentId, CustomerId, Json, Drained)
        |VALUES (?, ?, ?, 0)
        """.trimMargin(), 3) {
          bindString(0, id)
          bindString(1, customerId)
          bindString(2, json)
        }
    notifyQueries(1703521832) { emit ->
      emit("PatientConsentMirror")
    }
    return result
  }

  /**
   * Takes consents out of the pending query. Consents read by selectConsentsForCustomer are
   * unaffected.
   */
  public fun markPatientConsentsDrained(ids: Collection<String>): QueryResult<Long> {
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null, """UPDATE PatientConsentMirror SET Drained = 1 WHERE PatientConsentId IN $idsIndexes""", ids.size) {
              ids.forEachIndexed { index, id ->
                bindString(index, id)
              }
            }
    notifyQueries(-422014368) { emit ->
      emit("PatientConsentMirror")
    }
    return result
  }

  /**
   * An inner class, so it uses the enclosing driver. The constructor mapper turns one row into a
   * value, while execute receives a cursor-level mapper from callers such as executeAsList.
   * Listeners are tied to InventoryLotMirror, so any write that emits that name re-runs this
   * query.
   */
  private inner class SelectLotsForProductQuery<out T : Any>(
    public val productId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("InventoryLotMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("InventoryLotMirror", listener = listener)
    }

    /**
     * "ExpiryDate IS NULL" sorts to 0 for dated lots and 1 for undated lots, so undated lots come
     * last. Dated lots follow ExpiryDate as stored text, then LotNo breaks ties. For example, lots
     * A and B with expiries where A's text sorts first, plus C with none, come out A, B, C.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-664007010,
        """
        |SELECT Json FROM InventoryLotMirror
        |WHERE ProductId = ?
        |ORDER BY ExpiryDate IS NULL, ExpiryDate, LotNo
        """.trimMargin(), mapper, 1) {
      bindString(0, productId)
    }

    /**
     * This label appears when the query object is printed.
     */
    override fun toString(): String = "PharmacyMirror.sq:selectLotsForProduct"
  }

  /**
   * Binds the single id. Listeners are on InventoryLotMirror, so deleteLotById and
   * upsertInventoryLot both refresh it.
   */
  private inner class SelectLotByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("InventoryLotMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("InventoryLotMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1875925587,
        """SELECT Json FROM InventoryLotMirror WHERE InventoryLotId = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectLotById"
  }

  /**
   * Listens on DrugLabelMirror, which only upsertDrugLabel emits.
   */
  private inner class SelectDrugLabelForProductQuery<out T : Any>(
    public val productId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("DrugLabelMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("DrugLabelMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(891246116,
        """SELECT Json FROM DrugLabelMirror WHERE ProductId = ? LIMIT 1""", mapper, 1) {
      bindString(0, productId)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectDrugLabelForProduct"
  }

  /**
   * Listens on PatientAllergyMirror, so markAllergiesDrained also triggers a re-run, even though
   * this query ignores Drained.
   */
  private inner class SelectAllergiesForCustomerQuery<out T : Any>(
    public val customerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("PatientAllergyMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("PatientAllergyMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1256188385,
        """SELECT Json FROM PatientAllergyMirror WHERE CustomerId = ? AND IsActive = 1""", mapper,
        1) {
      bindString(0, customerId)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectAllergiesForCustomer"
  }

  /**
   * The limit is bound as an integer. In SQLite a limit of 0 returns no rows and a negative limit
   * means no limit.
   */
  private inner class SelectPendingAllergiesQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("PatientAllergyMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("PatientAllergyMirror", listener = listener)
    }

    /**
     * The SQL has no ORDER BY, so SQLite decides which pending rows fill the limit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1766140061,
        """SELECT Json FROM PatientAllergyMirror WHERE Drained = 0 LIMIT ?""", mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectPendingAllergies"
  }

  /**
   * Only upsertPatientMedication emits PatientMedicationMirror, so that call alone refreshes this
   * query.
   */
  private inner class SelectMedicationsForCustomerQuery<out T : Any>(
    public val customerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("PatientMedicationMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("PatientMedicationMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-746397319,
        """SELECT Json FROM PatientMedicationMirror WHERE CustomerId = ? AND IsActive = 1""",
        mapper, 1) {
      bindString(0, customerId)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectMedicationsForCustomer"
  }

  /**
   * Refreshes after upsertDispensedDrugLabel or markLabelsDrained, since both emit
   * DispensedDrugLabelMirror.
   */
  private inner class SelectLabelsForTicketQuery<out T : Any>(
    public val ticketId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("DispensedDrugLabelMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("DispensedDrugLabelMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2144104672,
        """SELECT Json FROM DispensedDrugLabelMirror WHERE TicketId = ?""", mapper, 1) {
      bindString(0, ticketId)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectLabelsForTicket"
  }

  /**
   * The same limit rules apply as for pending allergies: 0 returns nothing and a negative value
   * returns every pending label.
   */
  private inner class SelectPendingLabelsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("DispensedDrugLabelMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("DispensedDrugLabelMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-614272032,
        """SELECT Json FROM DispensedDrugLabelMirror WHERE Drained = 0 LIMIT ?""", mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectPendingLabels"
  }

  /**
   * Listens on ComplianceLogMirror, which insertComplianceLog and markComplianceLogsDrained both
   * emit.
   */
  private inner class SelectComplianceLogsForTicketQuery<out T : Any>(
    public val ticketId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("ComplianceLogMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("ComplianceLogMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1995614933,
        """SELECT Json FROM ComplianceLogMirror WHERE TicketId = ?""", mapper, 1) {
      bindString(0, ticketId)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectComplianceLogsForTicket"
  }

  /**
   * Pending logs are those with Drained = 0, capped by the bound limit.
   */
  private inner class SelectPendingComplianceLogsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("ComplianceLogMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("ComplianceLogMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-626292917,
        """SELECT Json FROM ComplianceLogMirror WHERE Drained = 0 LIMIT ?""", mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectPendingComplianceLogs"
  }

  /**
   * Matches one ComplianceLogId and returns its Json, whether drained or not.
   */
  private inner class SelectComplianceLogByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("ComplianceLogMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("ComplianceLogMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1906443515,
        """SELECT Json FROM ComplianceLogMirror WHERE ComplianceLogId = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectComplianceLogById"
  }

  /**
   * LIMIT 1 keeps the result to at most one row per ticket.
   */
  private inner class SelectClaimForTicketQuery<out T : Any>(
    public val ticketId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("InsuranceClaimMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("InsuranceClaimMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-862132689,
        """SELECT Json FROM InsuranceClaimMirror WHERE TicketId = ? LIMIT 1""", mapper, 1) {
      bindString(0, ticketId)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectClaimForTicket"
  }

  /**
   * The limit caps how many pending claims a single execution returns.
   */
  private inner class SelectPendingInsuranceClaimsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("InsuranceClaimMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("InsuranceClaimMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1896341392,
        """SELECT Json FROM InsuranceClaimMirror WHERE Drained = 0 LIMIT ?""", mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectPendingInsuranceClaims"
  }

  /**
   * Listens on InsuranceClaimMirror, so marking a claim drained also re-runs this lookup.
   */
  private inner class SelectInsuranceClaimByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("InsuranceClaimMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("InsuranceClaimMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1126355126,
        """SELECT Json FROM InsuranceClaimMirror WHERE InsuranceClaimId = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectInsuranceClaimById"
  }

  /**
   * Matches on DispensedDrugLabelId. The result includes drained labels.
   */
  private inner class SelectDispensedDrugLabelByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("DispensedDrugLabelMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("DispensedDrugLabelMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-791653995,
        """SELECT Json FROM DispensedDrugLabelMirror WHERE DispensedDrugLabelId = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectDispensedDrugLabelById"
  }

  /**
   * Both alert write methods emit ClinicalAlertMirror, so either one refreshes this query.
   */
  private inner class SelectClinicalAlertsForTicketQuery<out T : Any>(
    public val ticketId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("ClinicalAlertMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("ClinicalAlertMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1234556853,
        """SELECT Json FROM ClinicalAlertMirror WHERE TicketId = ?""", mapper, 1) {
      bindString(0, ticketId)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectClinicalAlertsForTicket"
  }

  /**
   * Returns pending alerts up to the bound limit, with no ORDER BY.
   */
  private inner class SelectPendingClinicalAlertsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("ClinicalAlertMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("ClinicalAlertMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-860332437,
        """SELECT Json FROM ClinicalAlertMirror WHERE Drained = 0 LIMIT ?""", mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectPendingClinicalAlerts"
  }

  /**
   * Listens on PatientConsentMirror. insertPatientConsent and markPatientConsentsDrained both emit
   * that name.
   */
  private inner class SelectConsentsForCustomerQuery<out T : Any>(
    public val customerId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("PatientConsentMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("PatientConsentMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1058809432,
        """SELECT Json FROM PatientConsentMirror WHERE CustomerId = ?""", mapper, 1) {
      bindString(0, customerId)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectConsentsForCustomer"
  }

  /**
   * Pending consents are those with Drained = 0, capped by the bound limit.
   */
  private inner class SelectPendingPatientConsentsQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener): Unit {
      driver.addListener("PatientConsentMirror", listener = listener)
    }

    override fun removeListener(listener: Listener): Unit {
      driver.removeListener("PatientConsentMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-835062019,
        """SELECT Json FROM PatientConsentMirror WHERE Drained = 0 LIMIT ?""", mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "PharmacyMirror.sq:selectPendingPatientConsents"
  }
}
