/*
 * Keeps local mirror tables of catalogs, product catalogs, pricing tiers, prices, membership tiers
 * and insurance panels, and reads them back through filters on keys, validity dates and
 * discontinued or active flags. Each row holds a JSON payload beside a few plain columns that
 * exist only for filtering. Each upsert runs INSERT OR REPLACE through the SqlDriver and then
 * calls notifyQueries with its table name. Each select returns a SQLDelight Query that registers
 * listeners on that same table, so an observed Query re-runs after a write to its table.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extending TransacterImpl lets callers group several upserts in one transaction on this object,
 * using the same driver that the queries and their listeners use.
 */
public class PricingMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * @param date day compared inclusively against ValidFrom/ValidUntil.
   */
  public fun selectActiveCatalogs(date: String?): Query<String> =
      SelectActiveCatalogsQuery(date) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Applies the same discontinued and date filters as selectActiveCatalogs, so a known id that is
   * outside its validity window gives an empty result.
   */
  public fun selectCatalogById(id: String, date: String?): Query<String> =
      SelectCatalogByIdQuery(id, date) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Has no date filter, and returns at most one row even if several rows share the catalog and
   * product pair.
   */
  public fun selectProductCatalog(catalogId: String, productId: String): Query<String> =
      SelectProductCatalogQuery(catalogId, productId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Results come newest ValidFrom first, and a tier with a NULL ValidFrom sorts after all dated
   * tiers.
   */
  public fun selectActivePricingTiers(date: String?): Query<String> =
      SelectActivePricingTiersQuery(date) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Filters on tier, product and date only; PriceMirror has no discontinued column to check.
   */
  public fun selectTierPrices(
    tierId: String,
    productId: String,
    date: String?,
  ): Query<String> = SelectTierPricesQuery(tierId, productId, date) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Matches a non-discontinued tier by code or name, case-insensitively. A null code
   * matches tiers whose Code or Name is NULL.
   */
  public fun selectMembershipTierByCode(code: String?): Query<String> =
      SelectMembershipTierByCodeQuery(code) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns a row only while its IsActive is exactly 1.
   */
  public fun selectActiveInsurancePanel(id: String): Query<String> =
      SelectActiveInsurancePanelQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Has no parameters, so it uses the Query factory with the identifier, table list, file and
   * label instead of a private inner class.
   */
  public fun selectAllActiveInsurancePanels(): Query<String> =
      Query(-1_683_314_665, arrayOf("InsurancePanelMirror"), driver, "PricingMirror.sq",
      "selectAllActiveInsurancePanels", "SELECT Json FROM InsurancePanelMirror WHERE IsActive = 1") { cursor ->
    cursor.getString(0)!!
  }

  public fun upsertCatalog(
    id: String,
    json: String,
    isDiscontinued: Long,
    validFrom: String?,
    validUntil: String?,
  ): QueryResult<Long> {
    // The same identifier is passed to notifyQueries below, pairing this statement with the
    // listeners of its table.
    val result = driver.execute(1_394_716_465,
        """
        |INSERT OR REPLACE INTO CatalogMirror(CatalogId, Json, IsDiscontinued, ValidFrom, ValidUntil)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          // Bind indexes start at 0 and follow the order of the ? placeholders, and the count 5
          // above must equal the number of placeholders.
          bindString(0, id)
          bindString(1, json)
          bindLong(2, isDiscontinued)
          // A NULL ValidFrom or ValidUntil leaves that side of the window open, because the select
          // filters accept IS NULL.
          bindString(3, validFrom)
          bindString(4, validUntil)
        }
    // Notifying only after the write means listeners that re-query already see the new or replaced
    // row.
    notifyQueries(1_394_716_465) { emit ->
      emit("CatalogMirror")
    }
    // The driver's QueryResult, which holds the affected row count, is returned unchanged.
    return result
  }

  public fun upsertProductCatalog(
    id: String,
    json: String,
    catalogId: String,
    productId: String,
    isDiscontinued: Long,
  ): QueryResult<Long> {
    // On a uniqueness conflict in ProductCatalogMirror, SQLite deletes the old row and inserts
    // this one, so every column is overwritten, not merged.
    val result = driver.execute(987_272_722,
        """
        |INSERT OR REPLACE INTO ProductCatalogMirror(ProductCatalogId, Json, CatalogId, ProductId, IsDiscontinued)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, json)
          bindString(2, catalogId)
          bindString(3, productId)
          // Stored as a Long, and selectProductCatalog only returns rows where it is 0.
          bindLong(4, isDiscontinued)
        }
    notifyQueries(987_272_722) { emit ->
      emit("ProductCatalogMirror")
    }
    return result
  }

  public fun upsertPricingTier(
    id: String,
    json: String,
    isDiscontinued: Long,
    validFrom: String?,
    validUntil: String?,
  ): QueryResult<Long> {
    // Writes the same column layout as upsertCatalog, and selectActivePricingTiers reads it back
    // with the same date rules.
    val result = driver.execute(410_260_960,
        """
        |INSERT OR REPLACE INTO PricingTierMirror(PricingTierId, Json, IsDiscontinued, ValidFrom, ValidUntil)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, json)
          bindLong(2, isDiscontinued)
          bindString(3, validFrom)
          bindString(4, validUntil)
        }
    notifyQueries(410_260_960) { emit ->
      emit("PricingTierMirror")
    }
    return result
  }

  public fun upsertPrice(
    id: String,
    json: String,
    pricingTierId: String,
    productId: String,
    validFrom: String?,
    validUntil: String?,
  ): QueryResult<Long> {
    // Six placeholders and six binds; both validity bounds may be NULL.
    val result = driver.execute(1_247_471_201,
        """
        |INSERT OR REPLACE INTO PriceMirror(PriceId, Json, PricingTierId, ProductId, ValidFrom, ValidUntil)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, json)
          bindString(2, pricingTierId)
          bindString(3, productId)
          bindString(4, validFrom)
          bindString(5, validUntil)
        }
    notifyQueries(1_247_471_201) { emit ->
      emit("PriceMirror")
    }
    return result
  }

  public fun upsertMembershipTier(
    id: String,
    json: String,
    code: String?,
    name: String?,
    isDiscontinued: Long,
  ): QueryResult<Long> {
    // Code and Name are stored separately, and selectMembershipTierByCode compares one lookup
    // value against both of them.
    val result = driver.execute(-173_770_560,
        """
        |INSERT OR REPLACE INTO MembershipTierMirror(MembershipTierId, Json, Code, Name, IsDiscontinued)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, json)
          // A NULL code or name stays NULL here, and a lookup with a null code can then match this
          // row.
          bindString(2, code)
          bindString(3, name)
          bindLong(4, isDiscontinued)
        }
    notifyQueries(-173_770_560) { emit ->
      emit("MembershipTierMirror")
    }
    return result
  }

  public fun upsertInsurancePanel(
    id: String,
    json: String,
    isActive: Long,
  ): QueryResult<Long> {
    // Stores IsActive as given, and the insurance panel selects accept only 1, so any other value
    // hides the row.
    val result = driver.execute(-2_103_070_414,
        """
        |INSERT OR REPLACE INTO InsurancePanelMirror(InsurancePanelId, Json, IsActive)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, id)
          bindString(1, json)
          bindLong(2, isActive)
        }
    notifyQueries(-2_103_070_414) { emit ->
      emit("InsurancePanelMirror")
    }
    return result
  }

  /**
   * Inner so it can use the outer class's driver, and it keeps its argument in a property for use
   * when execute runs.
   */
  private inner class SelectActiveCatalogsQuery<out T : Any>(
    public val date: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name and must match the name emitted in upsertCatalog, or
     * writes would not reach them.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CatalogMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CatalogMirror", listener = listener)
    }

    /**
     * Comparisons with a NULL are never true in SQL, so a null date matches only rows whose
     * ValidFrom and ValidUntil are both NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_679_169_429,
        """
        |SELECT Json FROM CatalogMirror
        |WHERE IsDiscontinued = 0
        |  AND (ValidFrom IS NULL OR ValidFrom <= ?)
        |  AND (ValidUntil IS NULL OR ValidUntil >= ?)
        """.trimMargin(), mapper, 2) {
      // The date is bound twice because each ? is a separate parameter, one for each bound of the
      // validity window.
      bindString(0, date)
      bindString(1, date)
    }

    override fun toString(): String = "PricingMirror.sq:selectActiveCatalogs"
  }

  private inner class SelectCatalogByIdQuery<out T : Any>(
    public val id: String,
    public val date: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("CatalogMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("CatalogMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_103_171_402,
        """
        |SELECT Json FROM CatalogMirror
        |WHERE CatalogId = ? AND IsDiscontinued = 0
        |  AND (ValidFrom IS NULL OR ValidFrom <= ?)
        |  AND (ValidUntil IS NULL OR ValidUntil >= ?)
        """.trimMargin(), mapper, 3) {
      // Index 0 is the id, and 1 and 2 are the date for the lower and upper bound.
      bindString(0, id)
      bindString(1, date)
      bindString(2, date)
    }

    override fun toString(): String = "PricingMirror.sq:selectCatalogById"
  }

  private inner class SelectProductCatalogQuery<out T : Any>(
    public val catalogId: String,
    public val productId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ProductCatalogMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ProductCatalogMirror", listener = listener)
    }

    /**
     * LIMIT 1 with no ORDER BY leaves the choice of row to SQLite when several rows match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-38_172_897,
        """
        |SELECT Json FROM ProductCatalogMirror
        |WHERE CatalogId = ? AND ProductId = ? AND IsDiscontinued = 0
        |LIMIT 1
        """.trimMargin(), mapper, 2) {
      bindString(0, catalogId)
      bindString(1, productId)
    }

    override fun toString(): String = "PricingMirror.sq:selectProductCatalog"
  }

  private inner class SelectActivePricingTiersQuery<out T : Any>(
    public val date: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PricingTierMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PricingTierMirror", listener = listener)
    }

    /**
     * The bounds compare the bound date as text, and DESC ordering puts NULL ValidFrom rows last,
     * since SQLite ranks NULL below every value; rows with ValidFrom 'B', NULL and 'A' come back
     * as 'B', 'A', NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(938_423_622,
        """
        |SELECT Json FROM PricingTierMirror
        |WHERE IsDiscontinued = 0
        |  AND PricingTierId <> '00000000-0000-0000-0000-000000000000'
        |  AND (ValidFrom IS NULL OR ValidFrom <= ?)
        |  AND (ValidUntil IS NULL OR ValidUntil >= ?)
        |ORDER BY ValidFrom DESC
        """.trimMargin(), mapper, 2) {
      bindString(0, date)
      bindString(1, date)
    }

    override fun toString(): String = "PricingMirror.sq:selectActivePricingTiers"
  }

  private inner class SelectTierPricesQuery<out T : Any>(
    public val tierId: String,
    public val productId: String,
    public val date: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("PriceMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("PriceMirror", listener = listener)
    }

    /**
     * Prices are sorted the same way as tiers, so the first row is the one with the latest start
     * among those valid on the date.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-178_717_119,
        """
        |SELECT Json FROM PriceMirror
        |WHERE PricingTierId = ? AND ProductId = ?
        |  AND (ValidFrom IS NULL OR ValidFrom <= ?)
        |  AND (ValidUntil IS NULL OR ValidUntil >= ?)
        |ORDER BY ValidFrom DESC
        """.trimMargin(), mapper, 4) {
      bindString(0, tierId)
      bindString(1, productId)
      bindString(2, date)
      bindString(3, date)
    }

    override fun toString(): String = "PricingMirror.sq:selectTierPrices"
  }

  private inner class SelectMembershipTierByCodeQuery<out T : Any>(
    public val code: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("MembershipTierMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("MembershipTierMirror", listener = listener)
    }

    /**
     * Passing null as the identifier keeps the statement out of the driver's cache. The SQL text
     * changes with code: "gold" gives Code = ? COLLATE NOCASE, which also matches "GOLD", while
     * null gives Code IS ?, which matches NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """
        |SELECT Json FROM MembershipTierMirror
        |WHERE IsDiscontinued = 0 AND (Code ${ if (code == null) "IS" else "=" } ? COLLATE NOCASE OR Name ${ if (code == null) "IS" else "=" } ? COLLATE NOCASE)
        |LIMIT 1
        """.trimMargin(), mapper, 2) {
      // One value is bound for both placeholders, so either a Code or a Name match is enough.
      bindString(0, code)
      bindString(1, code)
    }

    override fun toString(): String = "PricingMirror.sq:selectMembershipTierByCode"
  }

  private inner class SelectActiveInsurancePanelQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("InsurancePanelMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("InsurancePanelMirror", listener = listener)
    }

    /**
     * The id and IsActive = 1 must both hold, and LIMIT 1 caps the result at one row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-828_547_291,
        """
        |SELECT Json FROM InsurancePanelMirror
        |WHERE InsurancePanelId = ? AND IsActive = 1
        |LIMIT 1
        """.trimMargin(), mapper, 1) {
      // The only parameter, matching the count 1 passed to executeQuery.
      bindString(0, id)
    }

    override fun toString(): String = "PricingMirror.sq:selectActiveInsurancePanel"
  }
}
