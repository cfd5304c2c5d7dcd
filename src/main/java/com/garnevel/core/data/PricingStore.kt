/*
 * Mirrors pricing-engine entities in local SQL tables: each upsert serialises the model to JSON
 * with JsonCodec and passes that blob alongside scalar key columns, and each read decodes the
 * returned JSON back into the model. Ids travel as UUID strings, flags as 0 or 1 and dates as ISO
 * strings through the two private extensions at the bottom. Dated reads take the caller's
 * LocalDate and hand it to the query in that same ISO form, so stored and queried dates match
 * textually.
 */
package com.garnevel.core.data

import app.cash.sqldelight.db.QueryResult
import com.garnevel.core.data.db.PricingMirrorQueries
import com.garnevel.core.data.db.GarneVelDatabase
import com.garnevel.core.model.Catalog
import com.garnevel.core.model.InsurancePanel
import com.garnevel.core.model.MembershipTier
import com.garnevel.core.model.Price
import com.garnevel.core.model.PricingTier
import com.garnevel.core.model.ProductCatalog
import com.garnevel.core.wire.JsonCodec
import java.time.LocalDate
import java.util.UUID

/**
 * Pricing-engine mirror store. Catalogs, pricing tiers and prices are
 * *dated*, so reads filter by date in SQL. Membership tiers & insurance
 * panels are current-only.
 */
class PricingStore(db: GarneVelDatabase) {
    /**
     * All reads and writes share this one generated query object taken from the database passed
     * in.
     */
    private val q: PricingMirrorQueries = db.pricingMirrorQueries

    // ---- upserts ----------------------------------------------------

    fun upsertCatalog(c: Catalog): QueryResult<Long> = q.upsertCatalog(
        c.catalogId.toString(), JsonCodec.encodeCatalog(c), c.isDiscontinued.toDb(),
        c.validFrom.iso(), c.validUntil?.iso(),
    )

    /**
     * Catalog and product ids are stored as their own columns so productCatalog can find the row
     * by that pair without decoding JSON.
     */
    fun upsertProductCatalog(p: ProductCatalog): QueryResult<Long> = q.upsertProductCatalog(
        p.productCatalogId.toString(), JsonCodec.encodeProductCatalog(p),
        p.catalogId.toString(), p.productId.toString(), p.isDiscontinued.toDb(),
    )

    fun upsertPricingTier(t: PricingTier): QueryResult<Long> = q.upsertPricingTier(
        t.pricingTierId.toString(), JsonCodec.encodePricingTier(t), t.isDiscontinued.toDb(),
        t.validFrom.iso(), t.validUntil?.iso(),
    )

    /**
     * A null validUntil is sent as SQL null rather than a date string.
     */
    fun upsertPrice(p: Price): QueryResult<Long> = q.upsertPrice(
        p.priceId.toString(), JsonCodec.encodePrice(p),
        p.pricingTierId.toString(), p.productId.toString(),
        p.validFrom.iso(), p.validUntil?.iso(),
    )

    /**
     * Code is stored as a separate column because membershipTier looks tiers up by code.
     */
    fun upsertMembershipTier(t: MembershipTier): QueryResult<Long> = q.upsertMembershipTier(
        t.membershipTierId.toString(), JsonCodec.encodeMembershipTier(t),
        t.code, t.name, t.isDiscontinued.toDb(),
    )

    fun upsertInsurancePanel(p: InsurancePanel): QueryResult<Long> = q.upsertInsurancePanel(
        p.insurancePanelId.toString(), JsonCodec.encodeInsurancePanel(p), p.isActive.toDb(),
    )

    // ---- dated reads (pricing resolution) ---------------------------

    fun activeCatalogs(date: LocalDate): List<Catalog> =
        q.selectActiveCatalogs(date.iso()).executeAsList().map { JsonCodec.decodeCatalog(it) }

    /**
     * executeAsOneOrNull yields null when no row matches and throws if the query returns more than
     * one.
     */
    fun catalog(id: UUID, date: LocalDate): Catalog? =
        q.selectCatalogById(id.toString(), date.iso()).executeAsOneOrNull()?.let { JsonCodec.decodeCatalog(it) }

    fun productCatalog(catalogId: UUID, productId: UUID): ProductCatalog? =
        q.selectProductCatalog(catalogId.toString(), productId.toString()).executeAsOneOrNull()
            ?.let { JsonCodec.decodeProductCatalog(it) }

    fun activePricingTiers(date: LocalDate): List<PricingTier> =
        q.selectActivePricingTiers(date.iso()).executeAsList().map { JsonCodec.decodePricingTier(it) }

    fun tierPrices(tierId: UUID, productId: UUID, date: LocalDate): List<Price> =
        q.selectTierPrices(tierId.toString(), productId.toString(), date.iso())
            .executeAsList().map { JsonCodec.decodePrice(it) }

    // ---- current-only lookups ---------------------------------------

    fun membershipTier(code: String): MembershipTier? =
        q.selectMembershipTierByCode(code).executeAsOneOrNull()?.let { JsonCodec.decodeMembershipTier(it) }

    fun insurancePanel(id: UUID): InsurancePanel? =
        q.selectActiveInsurancePanel(id.toString()).executeAsOneOrNull()
            ?.let { JsonCodec.decodeInsurancePanel(it) }

    /**
     * LocalDate.toString gives yyyy-MM-dd, so for four-digit years text order matches date order.
     */
    private fun LocalDate.iso(): String = toString()
    /**
     * true becomes 1 and false 0 for integer flag columns.
     */
    private fun Boolean.toDb(): Long = if (this) 1 else 0
}
