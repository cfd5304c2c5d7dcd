/*
 * Implements PricingDataSource by sending each lookup to PricingStore, except the customer's
 * membership tier, which comes from CustomerStore. Every method wraps its one store call in
 * withContext(Dispatchers.IO), so callers can use it from any coroutine without running the
 * database read on their own thread. Results are returned unchanged, the class keeps no state
 * beyond the two stores, and the methods can be called in any order.
 */
package com.garnevel.core.data

import com.garnevel.core.model.Catalog
import com.garnevel.core.model.InsurancePanel
import com.garnevel.core.model.MembershipTier
import com.garnevel.core.model.Price
import com.garnevel.core.model.PricingTier
import com.garnevel.core.model.ProductCatalog
import com.garnevel.feature.pricing.PricingDataSource
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Adapts the local stores to [PricingDataSource], running each lookup on the IO dispatcher. */
class SqlitePricingDataSource(
    private val pricing: PricingStore,
    private val customers: CustomerStore,
) : PricingDataSource {
    /**
     * Returns null when getById finds no customer for the id; otherwise it returns that customer's
     * membershipTier string as stored.
     */
    override suspend fun loadCustomerMembershipTier(customerId: UUID): String? =
        withContext(Dispatchers.IO) { customers.getById(customerId)?.membershipTier }

    override suspend fun loadActiveCatalogs(effectiveDate: LocalDate): List<Catalog> =
        withContext(Dispatchers.IO) { pricing.activeCatalogs(effectiveDate) }

    override suspend fun loadCatalog(catalogId: UUID, effectiveDate: LocalDate): Catalog? =
        withContext(Dispatchers.IO) { pricing.catalog(catalogId, effectiveDate) }

    override suspend fun loadProductCatalog(catalogId: UUID, productId: UUID): ProductCatalog? =
        withContext(Dispatchers.IO) { pricing.productCatalog(catalogId, productId) }

    override suspend fun loadInsurancePanel(panelId: UUID): InsurancePanel? =
        withContext(Dispatchers.IO) { pricing.insurancePanel(panelId) }

    override suspend fun loadActivePricingTiers(effectiveDate: LocalDate): List<PricingTier> =
        withContext(Dispatchers.IO) { pricing.activePricingTiers(effectiveDate) }

    override suspend fun loadTierPrices(tierId: UUID, productId: UUID, effectiveDate: LocalDate): List<Price> =
        withContext(Dispatchers.IO) { pricing.tierPrices(tierId, productId, effectiveDate) }

    /**
     * Takes a tier code string, the same type loadCustomerMembershipTier returns, and resolves it
     * to the full MembershipTier record.
     */
    override suspend fun loadMembershipTier(code: String): MembershipTier? =
        withContext(Dispatchers.IO) { pricing.membershipTier(code) }
}
