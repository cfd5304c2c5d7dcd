/*
 * Reasons LoyaltyEngine.previewRedemption gives when a points redemption preview fails.
 */
package com.garnevel.feature.checkout

enum class LoyaltyFailure {
    NoPoints,
    EnterPoints,
    BelowMinimum,
    BillCapBelowMinimum,
    TotalZero,
    NotAllowed,
    ExceedsAllowed,
    RateNotConfigured,
}
