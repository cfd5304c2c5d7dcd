/*
 * Lists the kinds of clinical alert, each tagged with a distinct cs integer from 0 to 8 in
 * declaration order.
 */
package com.garnevel.core.model

enum class ClinicalAlertType(override val cs: Int) : CsEnum {
    Allergy(0), DrugDrugInteraction(1), DosageExceeded(2), PregnancyWarning(3),
    DuplicatePurchase(4), RenalDoseAdjustment(5), HepaticDoseAdjustment(6),
    MinorSaleBlocked(7), PrecursorTracking(8)
}
