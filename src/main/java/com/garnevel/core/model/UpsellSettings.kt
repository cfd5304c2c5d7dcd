/*
 * Immutable upsell configuration with defaults; upselling starts disabled, and each duration field
 * names its unit.
 */
package com.garnevel.core.model

data class UpsellSettings(
    val enabled: Boolean = false,
    val evaluationMode: UpsellEvaluationMode = UpsellEvaluationMode.AutoDebounce,
    val debounceMilliseconds: Int = 1000,
    val toastDismissSeconds: Int = 5,
    val maxSuggestionsPerTransaction: Int = 5,
    val proximityThresholdPercent: Int = 20
)
