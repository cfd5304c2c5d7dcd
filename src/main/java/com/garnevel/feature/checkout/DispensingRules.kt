package com.garnevel.feature.checkout

import com.garnevel.core.model.DrugCategory
import com.garnevel.core.model.Product
import java.math.BigDecimal

/**
 * Encodes the dispensing constraints as pure functions over drug categories/products, so they can
 * be unit-tested without a POS screen and reused by the cart/checkout.
 */
object DispensingRules {

    /** True when [category] may not be sold at retail: exactly GroupA. */
    fun retailProhibited(category: DrugCategory?): Boolean = category == DrugCategory.GroupA

    /** Product-level form of [retailProhibited]. */
    fun retailProhibited(product: Product): Boolean = retailProhibited(product.drugCategory)

    /**
     * GroupA is listed here too, so requiresPharmacist still answers true for it when called on
     * its own; evaluate and evaluateProducts return RetailProhibited for it before reaching this
     * check.
     */
    private val PHARMACIST_ONLY: Set<DrugCategory> = setOf(
        DrugCategory.GroupC, DrugCategory.GroupB, DrugCategory.GroupA, DrugCategory.DangerousDrug,
        DrugCategory.PsychotropicSubstance, DrugCategory.YaAntaray, DrugCategory.YaKhuanKumPiset,
        DrugCategory.NarcoticSchedule3, DrugCategory.GppTracked, DrugCategory.Precursor,
    )

    /**
     * Every category here is also in PHARMACIST_ONLY, so without a pharmacist on duty these report
     * PharmacistRequired before IdentityRequired is ever checked.
     */
    private val IDENTITY_REQUIRED: Set<DrugCategory> = setOf(
        DrugCategory.DangerousDrug, DrugCategory.PsychotropicSubstance,
        DrugCategory.NarcoticSchedule3, DrugCategory.YaAntaray, DrugCategory.Precursor,
    )

    /** Group B sales must be written into the drugstore's supply book. */
    fun requiresSupplyRecord(category: DrugCategory?): Boolean = category == DrugCategory.GroupB

    /** True when a pharmacist must be on duty/present to dispense this category. */
    fun requiresPharmacist(category: DrugCategory?): Boolean = category in PHARMACIST_ONLY

    /** True when the buyer's identity must be recorded. */
    fun requiresIdentity(category: DrugCategory?): Boolean = category in IDENTITY_REQUIRED

    /** True when producing a drug sticker (label) is mandatory: any categorised drug needs one. */
    fun requiresLabel(category: DrugCategory?): Boolean = category != null

    /** True when [product] is flagged pharmacist-only, is controlled, or its category needs a pharmacist. */
    fun requiresPharmacist(product: Product): Boolean =
        product.requiresPharmacist || product.isControlledSubstance || requiresPharmacist(product.drugCategory)

    /** True when [product]'s buyer identity must be recorded (`product.requiresPatientId` or its category). */
    fun requiresIdentity(product: Product): Boolean = product.requiresPatientId || requiresIdentity(product.drugCategory)

    /** Product-level form of [requiresLabel]. */
    fun requiresLabel(product: Product): Boolean = requiresLabel(product.drugCategory)

    /**
     * True when adding [additional] units of [product] to a cart already holding [alreadyInCart]
     * would exceed the product's per-transaction quantity ceiling.
     * A null/non-positive ceiling means the product is unlimited.
     */
    fun exceedsQuantityLimit(
        product: Product,
        alreadyInCart: BigDecimal,
        additional: BigDecimal = BigDecimal.ONE,
    ): Boolean {
        // A null, zero or negative ceiling returns false at once, so such a product is never over
        // its limit.
        val limit = product.maxQuantityPerTransaction?.takeIf { it > 0 } ?: return false
        // BigDecimal comparison lets fractional quantities count. With a limit of 3, 2.5 in the
        // cart plus 1 gives 3.5 and exceeds it; exactly 3 does not.
        return (alreadyInCart + additional) > BigDecimal(limit)
    }

    /**
     * Decides whether the full checkout for a set of [products] may proceed. Unlike the category
     * overload, this sees the *product* rules (`requiresPharmacist` / `isControlledSubstance` /
     * `requiresPatientId`), not the category alone. Retail prohibition is checked first.
     */
    fun evaluateProducts(products: List<Product>, pharmacistOnDuty: Boolean, buyerIdentified: Boolean): DispenseBlock {
        // This order decides which single block is reported when several apply. A prohibited
        // product that also needs a pharmacist reports RetailProhibited.
        if (products.any { retailProhibited(it) }) return DispenseBlock.RetailProhibited
        if (!pharmacistOnDuty && products.any { requiresPharmacist(it) }) return DispenseBlock.PharmacistRequired
        if (!buyerIdentified && products.any { requiresIdentity(it) }) return DispenseBlock.IdentityRequired
        // An empty product list reaches here and is allowed.
        return DispenseBlock.None
    }

    /**
     * Decides whether a checkout of drugs in [categories] may proceed. Retail prohibition is
     * checked first, then pharmacist presence, then buyer identity.
     */
    fun evaluate(categories: List<DrugCategory>, pharmacistOnDuty: Boolean, buyerIdentified: Boolean): DispenseBlock {
        // Only categories are seen, so a product flagged requiresPharmacist or requiresPatientId
        // under a plain category passes here.
        if (categories.any { retailProhibited(it) }) return DispenseBlock.RetailProhibited
        if (!pharmacistOnDuty && categories.any { requiresPharmacist(it) }) return DispenseBlock.PharmacistRequired
        if (!buyerIdentified && categories.any { requiresIdentity(it) }) return DispenseBlock.IdentityRequired
        return DispenseBlock.None
    }
}
