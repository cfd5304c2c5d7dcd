/*
 * Models clinical alert text as a sealed set of four data variants, so a when over it can be
 * exhaustive without an else branch.
 */
package com.garnevel.core.model

sealed interface ClinicalAlertText {
    data class Allergy(val allergen: String, val reaction: String?, val severity: String?, val ingredient: String) : ClinicalAlertText
    /**
     * Only this variant has defaults, so callers may leave out its last two fields.
     */
    data class Interaction(val ingredientA: String, val ingredientB: String, val severity: String, val clinicalEffect: String?, val recommendation: String?, val currentMedication: String? = null, val otherInBasket: String? = null) : ClinicalAlertText
    data class Dosage(val productName: String, val requested: String, val maximum: Int) : ClinicalAlertText
    data class Pregnancy(val productName: String, val ingredient: String?) : ClinicalAlertText
}
