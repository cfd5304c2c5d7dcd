package com.garnevel.feature.checkout

/** The next blocking step of the dispensing flow. */
enum class DispenseStage {
    /**
     * Entries mirror the order DispensingGate.next checks them; Ready ends it.
     */
    PharmacistAuth,
    Batch,
    PatientLookup,
    ClinicalAlerts,
    QuantityLimit,
    Ready,
}
