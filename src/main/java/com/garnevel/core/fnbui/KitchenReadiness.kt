package com.garnevel.core.fnbui

/**
 * Defaults describe the empty state; counts stay 0 whenever evaluation stops at a missing type.
 */
data class KitchenReadiness(
    val tone: KitchenReadinessTone,
    val pendingTypes: List<String> = emptyList(),
    val missingTypes: List<String> = emptyList(),
    val routedKitchens: Int = 0,
    val printerCount: Int = 0,
    val kdsOnline: Boolean = false,
    val noKitchenItems: Boolean = false,
) {
    /** True when a kitchen type is missing or some routed kitchens lack a printer. */
    val needsSetup: Boolean
        get() = missingTypes.isNotEmpty() ||
            (routedKitchens > 0 && printerCount < routedKitchens)
}
