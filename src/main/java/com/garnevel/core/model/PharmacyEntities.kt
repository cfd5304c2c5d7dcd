package com.garnevel.core.model

/**
 * Copies the prescription details of [supply] onto this log; a null record
 * leaves the log unchanged.
 */
fun ComplianceLog.withSupply(supply: SupplyRecord?): ComplianceLog {
    if (supply == null) return this
    // Only these six prescription fields are replaced; every other field of the log keeps its
    // current value.
    return copy(
        supplyBasis = supply.basis,
        prescriberName = supply.prescriberName,
        prescriberRegistrationNo = supply.prescriberRegistrationNo,
        prescriptionNo = supply.prescriptionNo,
        prescriptionDate = supply.prescriptionDate,
        supplyReason = supply.reason,
    )
}
