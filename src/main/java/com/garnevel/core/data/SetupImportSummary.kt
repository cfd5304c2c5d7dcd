package com.garnevel.core.data

/** Counts of records brought in by a setup import, per kind. */
data class SetupImportSummary(
    val products: Int = 0,
    val customers: Int = 0,
    val employees: Int = 0,
    val variances: Int = 0,
    val addOns: Int = 0,
    val pricing: Int = 0,
    val paymentTypes: Int = 0,
    val posDevices: Int = 0,
    val settings: Int = 0,
    val coupons: Int = 0,
    val promotions: Int = 0,
    val loyaltyPrograms: Int = 0,
    val loyaltyEarnRules: Int = 0,
    val pharmacy: Int = 0,
    val tyre: Int = 0,
    val goldRates: Int = 0,
    val buffet: Int = 0,
    val upsellPairings: Int = 0,
    val service: Int = 0,
    val taxes: Int = 0,
    val categories: Int = 0,
    val returnedReceipts: Int = 0,
) {
    // total records imported
    val total: Int get() = products + customers + employees + variances + addOns +
        pricing + paymentTypes + posDevices + settings + coupons + promotions +
        loyaltyPrograms + loyaltyEarnRules + pharmacy + tyre + goldRates + buffet +
        upsellPairings + service + taxes + categories + returnedReceipts
}
