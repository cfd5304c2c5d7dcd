/*
 * Picks a product's unit price by trying sources in a fixed order: a catalog price, then a pricing
 * tier price, then a membership discount off the base selling price, and finally the base selling
 * price itself. resolveUnitPrice drives the order, and each helper returns null on a miss so the
 * next source is tried. Most helpers catch lookup failures, log them through the optional logger
 * and fall through; resolvePricingTier does not catch, so its data-source exceptions reach the
 * caller. The best catalog for a store and date is remembered in an instance-level map that is
 * reused across calls.
 */
package com.garnevel.feature.pricing

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.Price
import com.garnevel.core.model.PricingTier
import com.garnevel.core.model.Product
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.UUID

class ProductPriceResolver(
    private val dataSource: PricingDataSource,
    private val now: () -> OffsetDateTime,
    private val logger: ((Throwable, String) -> Unit)? = null
) {
    /**
     * Maps a store id and business date to the chosen catalog id; a stored null means no catalog
     * matched. Entries are never removed.
     */
    private val catalogCache = HashMap<Pair<UUID, LocalDate>, UUID?>()

    suspend fun resolveUnitPrice(
        product: Product,
        context: PriceResolutionContext = PriceResolutionContext()
    ): PriceResolutionResult {
        // An explicit business date wins; otherwise the clock's current local date is used.
        val businessDate = context.businessDate ?: now().toLocalDate()
        val baseResult = PriceResolutionResult(product.selling, "Base")

        // Ids count as present only when neither null nor EMPTY_UUID, through the private
        // extension below; text fields count when not blank.
        val hasAdvancedContext = !context.customerId.isNullOrEmpty() || !context.membershipTier.isNullOrBlank() ||
            !context.catalogId.isNullOrEmpty() || !context.storeId.isNullOrEmpty() ||
            !context.pricingTierCode.isNullOrBlank() || !context.insurancePanelId.isNullOrEmpty()

        // A positive base price without any pricing context needs no further lookups.
        if (product.selling > BigDecimal.ZERO && !hasAdvancedContext) {
            return baseResult
        }

        // The membership tier is resolved first, possibly with a customer lookup, because both the
        // tier step and the discount step need it.
        val resolvedTier = resolveMembershipTier(context)

        // A catalog price outranks tier prices and discounts; a missing, zero or failed catalog
        // price falls through.
        val catalogResult = tryResolveCatalogPrice(product, context, businessDate)
        if (catalogResult != null) {
            return catalogResult
        }

        val (tier, resolvedBy) = resolvePricingTier(context, businessDate, resolvedTier)
        if (tier != null) {
            val tierPrice = tryResolveTierPrice(product, tier, context.storeId, businessDate)
            // A tier price of zero or less is ignored, and the discount step is tried instead.
            if (tierPrice != null && tierPrice.selling > BigDecimal.ZERO) {
                return PriceResolutionResult(
                    unitPrice = tierPrice.selling,
                    source = resolvedBy,
                    pricingTierId = tier.pricingTierId,
                    pricingTierCode = tier.code
                )
            }
        }

        // The discount applies to the product's base selling price, not to any catalog or tier
        // price.
        if (!resolvedTier.isNullOrBlank()) {
            val discount = tryResolveMembershipDiscount(product, resolvedTier)
            if (discount != null && discount > BigDecimal.ZERO) {
                return baseResult.copy(unitPrice = discount, source = "MembershipDiscount")
            }
        }

        // The base price is returned as is, even when it is zero or negative.
        return baseResult
    }

    private suspend fun resolveMembershipTier(context: PriceResolutionContext): String? {
        try {
            // An explicit tier in the context skips the customer lookup.
            if (!context.membershipTier.isNullOrBlank()) return context.membershipTier

            val customerId = context.customerId ?: return null
            if (customerId == EMPTY_UUID) return null

            val tier = dataSource.loadCustomerMembershipTier(customerId)
            // An empty stored tier is treated the same as no tier.
            return if (tier.isNullOrEmpty()) null else tier
        } catch (ex: Throwable) {
            logger?.invoke(ex, "ResolveMembershipTier: pricing lookup failed, falling back to base price")
            return null
        }
    }

    private suspend fun tryResolveCatalogPrice(
        product: Product,
        context: PriceResolutionContext,
        businessDate: LocalDate
    ): PriceResolutionResult? {
        try {
            // An explicit catalog id is used directly, without the store and time checks in
            // resolveBestCatalogId.
            val bestCatalogId = if (!context.catalogId.isNullOrEmpty() && context.catalogId != EMPTY_UUID)
                context.catalogId
            else
                resolveBestCatalogId(context.storeId ?: EMPTY_UUID, businessDate)

            // A null id or EMPTY_UUID from either branch means there is no catalog price.
            if (bestCatalogId == null || bestCatalogId == EMPTY_UUID) return null

            val catalog = dataSource.loadCatalog(bestCatalogId, businessDate)
            // The product entry is only looked up when the catalog exists for the business date.
            val productCatalog = catalog?.let { dataSource.loadProductCatalog(it.catalogId, product.productId) }
            val selling = productCatalog?.selling

            if (catalog != null && productCatalog != null && selling != null &&
                selling > BigDecimal.ZERO
            ) {
                return PriceResolutionResult(
                    unitPrice = selling,
                    source = "Catalog",
                    catalogId = catalog.catalogId,
                    productCatalogId = productCatalog.productCatalogId
                )
            }
        } catch (ex: Throwable) {
            logger?.invoke(ex, "TryResolveCatalogPrice: pricing lookup failed, falling back to base price")
        }
        return null
    }

    suspend fun resolveBestCatalogId(storeId: UUID, businessDate: LocalDate): UUID? {
        val key = storeId to businessDate
        // Results are cached per store and business date, including a null result, unless an active
        // catalog is time-restricted, so later calls skip the load; a failed load returns before
        // caching and is retried next time.
        if (catalogCache.containsKey(key)) return catalogCache[key]

        var best: UUID? = null
        // Starting at -1 lets even a catalog scoring 0 become the first best match.
        var bestScore = -1
        var bestValidFrom = LocalDate.MIN
        val activeCatalogs = try {
            dataSource.loadActiveCatalogs(businessDate)
        } catch (ex: Throwable) {
            logger?.invoke(ex, "ResolveBestCatalogId: pricing lookup failed, falling back to base price")
            return null
        }
        // Time windows are checked against the clock, not against businessDate, which is why
        // time-restricted results are not cached.
        val currentTime = now()
        val dayOfWeek = currentTime.dayOfWeek
        val timeOfDay = currentTime.toLocalTime()
        // Store-specific catalogs outrank time-restricted ones; ties go to the latest validFrom.
        activeCatalogs.forEach { catalog ->
            if (catalog.stores.isNotEmpty() && !catalog.stores.contains(storeId)) return@forEach
            if (catalog.periods.isNotEmpty()) {
                // An empty day list matches any day, and both time bounds are inclusive.
                val matches = catalog.periods.any { ps ->
                    (ps.days.isEmpty() || ps.days.contains(dayOfWeek)) &&
                        (ps.timeStarts == null || !timeOfDay.isBefore(ps.timeStarts)) &&
                        (ps.timeEnds == null || !timeOfDay.isAfter(ps.timeEnds))
                }
                if (!matches) return@forEach
            }
            // Store-specific adds 2 and time-restricted adds 1, so a store catalog with a matching
            // window (3) beats a store-only one (2), which beats a window-only one (1). On equal
            // scores the later validFrom wins; with equal dates the earlier catalog in the list is
            // kept.
            var score = 0
            if (catalog.stores.isNotEmpty()) score += 2
            if (catalog.periods.isNotEmpty()) score += 1
            if (score > bestScore || (score == bestScore && catalog.validFrom > bestValidFrom)) {
                best = catalog.catalogId
                bestScore = score
                bestValidFrom = catalog.validFrom
            }
        }
        // One time-restricted active catalog, even one that did not match, prevents caching for
        // this key.
        if (activeCatalogs.none { it.periods.isNotEmpty() }) catalogCache[key] = best
        return best
    }

    private suspend fun resolvePricingTier(
        context: PriceResolutionContext,
        businessDate: LocalDate,
        resolvedTier: String?
    ): Pair<PricingTier?, String> {
        var tierCode = context.pricingTierCode
        var resolvedBy = "Tier"

        val insurancePanelId = context.insurancePanelId
        // The insurance panel is consulted only when no tier code was given explicitly.
        if ((tierCode.isNullOrBlank()) &&
            insurancePanelId != null && insurancePanelId != EMPTY_UUID
        ) {
            val panel = dataSource.loadInsurancePanel(insurancePanelId)
            val panelTier = panel?.priceTier
            if (!panelTier.isNullOrEmpty()) {
                tierCode = panelTier
                resolvedBy = "InsuranceTier"
            }
        }

        val activeTiers = dataSource.loadActivePricingTiers(businessDate)
        val storeId = context.storeId
        // Tiers with an empty store list apply to every store; without a store id, no filtering
        // happens.
        val storeFiltered = if (storeId != null && storeId != EMPTY_UUID) {
            activeTiers.filter { it.stores.isEmpty() || it.stores.contains(storeId) }
        } else activeTiers

        var result: PricingTier? = null
        if (!tierCode.isNullOrBlank()) {
            // The code or name is matched case-insensitively, and the first tier in list order
            // wins.
            result = storeFiltered.firstOrNull {
                it.code.equals(tierCode, ignoreCase = true) || it.name.equals(tierCode, ignoreCase = true)
            }
        }
        // If the code found nothing, the first tier listing the customer's membership tier is
        // used.
        if (result == null && !resolvedTier.isNullOrBlank()) {
            result = storeFiltered.firstOrNull { pt ->
                pt.customerTiers.any { it.equals(resolvedTier, ignoreCase = true) }
            }
            if (result != null) resolvedBy = "MembershipTier"
        }
        // When no tier is found, the label is reset to "Tier" so an insurance label does not leak
        // out.
        return result to (if (result != null) resolvedBy else "Tier")
    }

    private suspend fun tryResolveTierPrice(
        product: Product,
        pricingTier: PricingTier,
        storeId: UUID?,
        businessDate: LocalDate
    ): Price? {
        try {
            val prices = dataSource.loadTierPrices(pricingTier.pricingTierId, product.productId, businessDate)
            if (storeId != null && storeId != EMPTY_UUID) {
                // A store-specific price is preferred, then a price stored under EMPTY_UUID, then
                // any price.
                return prices.firstOrNull { it.storeId == storeId }
                    ?: prices.firstOrNull { it.storeId == EMPTY_UUID }
                    ?: prices.firstOrNull()
            }
            return prices.firstOrNull()
        } catch (ex: Throwable) {
            logger?.invoke(ex, "TryResolveTierPrice: pricing lookup failed, falling back to base price")
            return null
        }
    }

    private suspend fun tryResolveMembershipDiscount(product: Product, membershipTierCode: String): BigDecimal? {
        return try {
            val tier = dataSource.loadMembershipTier(membershipTierCode)
            // Only discounts strictly between 0 and 100 percent apply; a missing or out-of-range
            // value gives null.
            if (tier?.discountPercentage != null && tier.discountPercentage!! > BigDecimal.ZERO &&
                tier.discountPercentage!! < HUNDRED
            ) {
                // For example, 15 percent gives rate 1 - 0.15 = 0.85, so a selling price of 20.00
                // becomes 17.0000 at scale 4.
                val rate = BigDecimal.ONE.subtract(tier.discountPercentage!!.divide(HUNDRED, MathContext.DECIMAL128))
                product.selling.multiply(rate).setScale(4, RoundingMode.HALF_EVEN)
            } else null
        } catch (ex: Throwable) {
            logger?.invoke(ex, "TryResolveMembershipDiscount: pricing lookup failed, falling back to base price")
            null
        }
    }

    private fun UUID?.isNullOrEmpty(): Boolean {
        // EMPTY_UUID is treated the same as an absent id.
        return this == null || this == EMPTY_UUID
    }

    private companion object {
        val HUNDRED = BigDecimal("100")
    }
}
