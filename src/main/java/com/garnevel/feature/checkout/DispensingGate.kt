package com.garnevel.feature.checkout

import com.garnevel.core.model.InventoryTrackingMode
import com.garnevel.core.model.Product
import java.math.BigDecimal

/**
 * Pure "what must we do for this line" gate for the dispensing workflow.
 *
 * Each check runs only when its premise holds and the line is not already through it.
 *
 * Batch selection is **mode-gated**: it is required only when [InventoryTrackingMode.Batch] is on.
 */
object DispensingGate {

    /**
     * The next blocking step for [product] given the flags the line has already cleared, or
     * [DispenseStage.Ready] when nothing remains. Order is the fixed wizard sequence: authorisation,
     * batch, identity, clinical, quantity.
     */
    fun next(
        product: Product,
        batchChosen: Boolean,
        pharmacistAuthorised: Boolean,
        patientAttached: Boolean,
        clinicalChecked: Boolean,
        quantityChecked: Boolean,
    ): DispenseStage {
        // Authorisation comes first, so an unauthorised line never reaches batch or patient steps.
        if (DispensingRules.requiresPharmacist(product) && !pharmacistAuthorised) {
            return DispenseStage.PharmacistAuth
        }
        // Outside Batch tracking the batchChosen flag is ignored.
        if (needsBatch(product) && !batchChosen) {
            return DispenseStage.Batch
        }
        if (DispensingRules.requiresIdentity(product) && !patientAttached) {
            return DispenseStage.PatientLookup
        }
        // While clinical screening is pending it is needed when a patient is attached or the product has
        // an active ingredient; with neither it is skipped here.
        if (!clinicalChecked) {
            // An attached patient forces screening even without an active ingredient.
            if (patientAttached) return DispenseStage.ClinicalAlerts
            // A null, empty or whitespace-only ingredient counts as none.
            val hasIngredient = !product.activeIngredient.isNullOrBlank()
            if (hasIngredient) return DispenseStage.ClinicalAlerts
        }
        // A null cap means no limit, so this step is skipped whatever quantityChecked says.
        if (product.maxQuantityPerTransaction != null && !quantityChecked) {
            return DispenseStage.QuantityLimit
        }
        return DispenseStage.Ready
    }

    /** A batch is required only in Batch tracking. */
    fun needsBatch(product: Product): Boolean = product.trackingMode == InventoryTrackingMode.Batch

    /** Whether adding [additional] more would keep the line within its quantity limit. */
    fun withinQuantityLimit(
        product: Product,
        alreadyInCart: BigDecimal,
        additional: BigDecimal = BigDecimal.ONE,
    ): Boolean = !DispensingRules.exceedsQuantityLimit(product, alreadyInCart, additional)
}
