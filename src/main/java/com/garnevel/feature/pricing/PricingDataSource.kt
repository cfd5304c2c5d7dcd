/*
 * Declares the suspending lookups that pricing reads from: membership, tiers, catalogs, product
 * catalog entries and insurance panels. Single-record lookups may return null. Date-scoped lookups
 * need a business date.
 */
package com.garnevel.feature.pricing

import com.garnevel.core.model.Catalog
import com.garnevel.core.model.InsurancePanel
import com.garnevel.core.model.MembershipTier
import com.garnevel.core.model.Price
import com.garnevel.core.model.PricingTier
import com.garnevel.core.model.ProductCatalog
import java.time.LocalDate
import java.util.UUID

interface PricingDataSource {
    /**
     * Returns a tier code as a String, the same type that loadMembershipTier takes.
     */
    suspend fun loadCustomerMembershipTier(customerId: UUID): String?
    suspend fun loadMembershipTier(code: String): MembershipTier?
    suspend fun loadActiveCatalogs(businessDate: LocalDate): List<Catalog>
    suspend fun loadActivePricingTiers(businessDate: LocalDate): List<PricingTier>
    /**
     * Returns a list, so one tier and product can have several prices on a date.
     */
    suspend fun loadTierPrices(pricingTierId: UUID, productId: UUID, businessDate: LocalDate): List<Price>
    suspend fun loadCatalog(catalogId: UUID, businessDate: LocalDate): Catalog?
    suspend fun loadProductCatalog(catalogId: UUID, productId: UUID): ProductCatalog?
    suspend fun loadInsurancePanel(panelId: UUID): InsurancePanel?
}
