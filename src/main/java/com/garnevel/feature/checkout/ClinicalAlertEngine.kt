/*
 * Stateless checks turn a product, a requested quantity and the patient's allergies, medications
 * and interaction rules into lists of ClinicalAlert, returning an empty list when there is nothing
 * to flag so results can simply be concatenated. checkAll runs the allergy,
 * medication-interaction, in-basket interaction, dosage and pregnancy checks in that order for one
 * product. mostSevere then picks a single alert by a fixed ranking of alert types. Every
 * ingredient comparison goes through containsIgnoreCase, a case-insensitive substring test, so a
 * stored name matches any longer string that contains it.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.ClinicalAlert
import com.garnevel.core.model.ClinicalAlertText
import com.garnevel.core.model.ClinicalAlertType
import com.garnevel.core.model.DrugInteraction
import com.garnevel.core.model.PatientAllergy
import com.garnevel.core.model.PatientMedication
import com.garnevel.core.model.Product
import java.math.BigDecimal
import java.util.UUID

/**
 * Pure clinical decision-support engine. Produces [ClinicalAlert] rows for prescription items
 * by cross-referencing a product against the patient's active medications, allergies, and the
 * drug-interaction library.
 */
object ClinicalAlertEngine {

    /**
     * Allergy check: warn when the patient is allergic to the product's active ingredient.
     * Matches case-insensitively and also when the allergen string contains the ingredient.
     */
    fun checkAllergy(
        customerId: UUID,
        product: Product,
        allergies: List<PatientAllergy>
    ): List<ClinicalAlert> {
        // A missing or blank ingredient can match no allergen, so the check produces no alerts
        // rather than failing.
        val ingredient = product.activeIngredient?.takeIf { it.isNotBlank() } ?: return emptyList()
        // The substring test runs in both directions: allergen "penicillin" matches ingredient
        // "Penicillin V", and ingredient "amoxicillin" matches allergen "Amoxicillin trihydrate".
        // Each matching active allergy yields its own alert, so repeated allergy rows give
        // repeated alerts.
        return allergies
            .filter { allergy -> allergy.isActive && allergy.allergen.isNotBlank() }
            .filter { allergy ->
                containsIgnoreCase(ingredient, allergy.allergen) ||
                    containsIgnoreCase(allergy.allergen, ingredient)
            }
            .map { allergy ->
                ClinicalAlert(
                    customerId = customerId,
                    productId = product.productId,
                    alertType = ClinicalAlertType.Allergy,
                    message = "Allergy alert: ${allergy.allergen}",
                    detail = "Patient allergic to ${allergy.allergen} (Reaction: ${allergy.reaction ?: "Unknown"}, " +
                        "Severity: ${allergy.severity ?: "Unknown"}). Product contains $ingredient.",
                    text = ClinicalAlertText.Allergy(
                        allergen = allergy.allergen,
                        reaction = allergy.reaction,
                        severity = allergy.severity,
                        ingredient = ingredient
                    )
                )
            }
    }

    /**
     * Drug–drug interaction check of the cart's products against the patient's current
     * medications. Matching is by presence of both ingredients regardless of order.
     */
    fun checkInteractions(
        customerId: UUID,
        cartProducts: List<Product>,
        medications: List<PatientMedication>,
        interactions: List<DrugInteraction>
    ): List<ClinicalAlert> {
        // Build the (product id, ingredient) pairs of the cart.
        val cartIngredients = cartProducts.mapNotNull { product ->
            product.activeIngredient?.takeIf { it.isNotBlank() }?.let { product.productId to it }
        }

        // No cart product has a usable ingredient, so no pair can match.
        if (cartIngredients.isEmpty()) return emptyList()

        val activeMeds = medications.filter { it.isActive && !it.activeIngredient.isNullOrBlank() }
        val activeInteractions = interactions.filter { it.isActive && it.activeIngredientA.isNotBlank() && it.activeIngredientB.isNotBlank() }
        // Either list being empty after filtering leaves no medication and rule to pair, so the
        // nested loops are skipped.
        if (activeMeds.isEmpty() || activeInteractions.isEmpty()) return emptyList()

        // Alerts accumulate over every cart product, medication and rule combination without
        // de-duplication. A product and medication pair that matches two rules produces two
        // alerts.
        val alerts = mutableListOf<ClinicalAlert>()

        // For each product in the cart, check it against every current medication.
        for ((productId, ingredient) in cartIngredients) {
            for (med in activeMeds) {
                // The filter above already dropped null ingredients; this line gives medIngredient
                // a non-null type.
                val medIngredient = med.activeIngredient ?: continue
                // Find interactions where (ingredient matches A and medIngredient matches B)
                // OR (ingredient matches B and medIngredient matches A).
                for (interaction in activeInteractions) {
                    val a = interaction.activeIngredientA
                    val b = interaction.activeIngredientB
                    // Rule order does not matter. With A "warfarin" and B "aspirin", cart
                    // ingredient "Aspirin 75mg" and medication "Warfarin sodium" fail forward but
                    // pass reverse, so one alert is raised. Its message still names the
                    // ingredients in the rule's A + B order.
                    val forward = containsIgnoreCase(ingredient, a) && containsIgnoreCase(medIngredient, b)
                    val reverse = containsIgnoreCase(ingredient, b) && containsIgnoreCase(medIngredient, a)
                    if (!forward && !reverse) continue
                    alerts.add(
                        ClinicalAlert(
                            customerId = customerId,
                            productId = productId,
                            alertType = ClinicalAlertType.DrugDrugInteraction,
                            message = "Drug interaction: $a + $b",
                            detail = "Severity: ${interaction.severity}. ${interaction.clinicalEffect ?: ""} " +
                                "Current medication: ${med.medicationName}. " +
                                "Recommendation: ${interaction.recommendation ?: "Consult pharmacist."}",
                            text = ClinicalAlertText.Interaction(
                                ingredientA = a,
                                ingredientB = b,
                                severity = interaction.severity,
                                clinicalEffect = interaction.clinicalEffect,
                                recommendation = interaction.recommendation,
                                currentMedication = med.medicationName
                            )
                        )
                    )
                }
            }
        }
        // The result is empty when no combination matched.
        return alerts
    }

    /**
     * Cart-internal drug–drug interaction check. Flags interactions between [product] and the
     * OTHER ingredients in the cart — not the patient's existing medication list (that's
     * [checkInteractions]).
     */
    fun checkCartInteractions(
        customerId: UUID,
        product: Product,
        otherCartProducts: List<Product>,
        interactions: List<DrugInteraction>
    ): List<ClinicalAlert> {
        // The candidate product needs its own ingredient; without one, nothing in the basket can
        // interact with it.
        val candidateIngredient = product.activeIngredient?.takeIf { it.isNotBlank() } ?: return emptyList()
        // Pairs each other basket product with its ingredient. distinctBy keeps the first entry
        // per product id, and products without an ingredient are dropped.
        val others = otherCartProducts
            .filter { it.productId != product.productId } // never self-compare
            .distinctBy { it.productId } // guard against callers passing duplicate entries
            .mapNotNull { p -> p.activeIngredient?.takeIf { it.isNotBlank() }?.let { p to it } }
        if (others.isEmpty()) return emptyList()
        // Rules are narrowed to those naming the candidate's ingredient on either side before the
        // loop. The full forward and reverse test below still decides each match.
        val activeInteractions = interactions.filter {
            it.isActive && it.activeIngredientA.isNotBlank() && it.activeIngredientB.isNotBlank() &&
                (containsIgnoreCase(candidateIngredient, it.activeIngredientA) ||
                    containsIgnoreCase(candidateIngredient, it.activeIngredientB))
        }
        if (activeInteractions.isEmpty()) return emptyList()

        val alerts = mutableListOf<ClinicalAlert>()
        for ((otherProduct, otherIngredient) in others) {
            for (interaction in activeInteractions) {
                val a = interaction.activeIngredientA
                val b = interaction.activeIngredientB
                // Matching is the same as in checkInteractions, but the second ingredient comes
                // from another basket product. The alert is filed under the candidate's productId,
                // so checking each basket product in turn reports an interacting pair once under
                // each of the two products.
                val forward = containsIgnoreCase(candidateIngredient, a) && containsIgnoreCase(otherIngredient, b)
                val reverse = containsIgnoreCase(candidateIngredient, b) && containsIgnoreCase(otherIngredient, a)
                if (!forward && !reverse) continue
                alerts.add(
                    ClinicalAlert(
                        customerId = customerId,
                        productId = product.productId,
                        alertType = ClinicalAlertType.DrugDrugInteraction,
                        message = "Drug interaction: $a + $b",
                        detail = "Severity: ${interaction.severity}. ${interaction.clinicalEffect ?: ""} " +
                            "Also in this basket: ${otherProduct.name}. " +
                            "Recommendation: ${interaction.recommendation ?: "Consult pharmacist."}",
                        text = ClinicalAlertText.Interaction(
                            ingredientA = a,
                            ingredientB = b,
                            severity = interaction.severity,
                            clinicalEffect = interaction.clinicalEffect,
                            recommendation = interaction.recommendation,
                            otherInBasket = otherProduct.name
                        )
                    )
                )
            }
        }
        // The result is empty when no other basket product interacts with the candidate.
        return alerts
    }

    /**
     * Dosage validation driven by the product's configured `maxQuantityPerTransaction`.
     */
    fun checkDosage(
        customerId: UUID,
        product: Product,
        quantity: BigDecimal
    ): List<ClinicalAlert> {
        // A missing, zero or negative limit disables the check.
        val max = product.maxQuantityPerTransaction?.takeIf { it > 0 } ?: return emptyList()
        // BigDecimal comparison ignores scale, so with max 5 a quantity of 5.00 passes while 5.5
        // raises an alert.
        if (quantity <= BigDecimal(max)) return emptyList()
        // toPlainString keeps the text free of exponent notation; for example, 1E+1 is shown as
        // "10".
        val qtyStr = quantity.toPlainString()
        val title = "Quantity $qtyStr exceeds maximum $max per transaction"
        val message = "Product: ${product.name}. Requested: $qtyStr. Maximum allowed: $max."
        return listOf(
            ClinicalAlert(
                customerId = customerId,
                productId = product.productId,
                alertType = ClinicalAlertType.DosageExceeded,
                message = title,
                detail = message,
                text = ClinicalAlertText.Dosage(product.name, qtyStr, max)
            )
        )
    }

    /**
     * Pregnancy-category warning: surface a warning when the product is tagged Category X.
     */
    fun checkPregnancy(
        customerId: UUID,
        product: Product
    ): List<ClinicalAlert> {
        // Surrounding spaces are trimmed, so " x " counts as Category X.
        val category = product.pregnancyCategory?.trim()
        // A null category compares unequal, so untagged products raise no warning.
        if (!category.equals("X", ignoreCase = true)) return emptyList()
        // The ingredient may be null here; the detail text then shows "N/A".
        val ingredient = product.activeIngredient
        return listOf(
            ClinicalAlert(
                customerId = customerId,
                productId = product.productId,
                alertType = ClinicalAlertType.PregnancyWarning,
                message = "Pregnancy Category X: ${product.name}",
                detail = "This product is classified as Pregnancy Category X and is contraindicated " +
                    "during pregnancy. Active ingredient: ${ingredient ?: "N/A"}.",
                text = ClinicalAlertText.Pregnancy(product.name, ingredient)
            )
        )
    }

    /**
     * Convenience: run every check for a single product.
     *
     * [product] is added to [cartProducts] for the medication check if it is not already there.
     */
    fun checkAll(
        customerId: UUID,
        product: Product,
        cartProducts: List<Product>,
        allergies: List<PatientAllergy>,
        medications: List<PatientMedication>,
        interactions: List<DrugInteraction>,
        quantity: BigDecimal = BigDecimal.ONE
    ): List<ClinicalAlert> {
        // The product is appended only when its id is absent, so the medication check always
        // covers the item being added without testing it twice.
        val cart = if (cartProducts.any { it.productId == product.productId }) cartProducts
        else cartProducts + product
        return buildList {
            // The order of these calls fixes the order of alerts in the returned list.
            addAll(checkAllergy(customerId, product, allergies))
            addAll(checkInteractions(customerId, cart, medications, interactions))
            // This call receives the original cartProducts; any entry for the product itself is
            // removed inside checkCartInteractions.
            addAll(checkCartInteractions(customerId, product, cartProducts, interactions))
            addAll(checkDosage(customerId, product, quantity))
            addAll(checkPregnancy(customerId, product))
        }
    }

    /**
     * Highest-severity alert in a list. Order: Allergy > PregnancyWarning > DrugDrugInteraction
     * > DosageExceeded > DuplicatePurchase.
     */
    fun mostSevere(alerts: List<ClinicalAlert>): ClinicalAlert? {
        // A lower number means a more severe alert. The map is rebuilt on every call.
        val rank = mapOf(
            ClinicalAlertType.Allergy to 0,
            ClinicalAlertType.PregnancyWarning to 1,
            ClinicalAlertType.DrugDrugInteraction to 2,
            ClinicalAlertType.DosageExceeded to 3,
            ClinicalAlertType.DuplicatePurchase to 4
        )
        // Types absent from the map rank last. Ties go to the earliest alert in the list, and an
        // empty list returns null.
        return alerts.minByOrNull { rank[it.alertType] ?: Int.MAX_VALUE }
    }

    /**
     * Every string contains an empty string, so a blank needle would match everything.
     */
    private fun containsIgnoreCase(haystack: String, needle: String): Boolean {
        // Rejecting blank needles ensures an empty allergen or rule ingredient never matches every
        // product.
        if (needle.isBlank()) return false
        return haystack.contains(needle, ignoreCase = true)
    }
}
