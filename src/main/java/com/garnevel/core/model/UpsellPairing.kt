/*
 * Immutable record of one upsell pairing: a trigger, described by triggerType with optional
 * product or category fields, and a suggested product, plus an optional promotion, script,
 * channels and date window.
 */
package com.garnevel.core.model

data class UpsellPairing(
    val upsellPairingId: java.util.UUID = EMPTY_UUID,
    val triggerType: UpsellTriggerType = UpsellTriggerType.Product,
    val triggerProductId: java.util.UUID? = null,
    val triggerProductName: String? = null,
    val triggerCategory: String? = null,
    val suggestProductId: java.util.UUID = EMPTY_UUID,
    val suggestProductName: String? = null,
    val promotionId: java.util.UUID? = null,
    val script: String? = null,
    val displayReason: String? = null,
    val priority: Int = DEFAULT_PRIORITY,
    val isActive: Boolean = true,
    val channels: List<String> = emptyList(),
    val validFrom: java.time.LocalDate? = null,
    val validTo: java.time.LocalDate? = null,
    val stayUntilCheckout: Boolean = true
) {
    companion object {
        /**
         * Default for priority; this class holds no ordering logic of its own.
         */
        const val DEFAULT_PRIORITY: Int = 10
    }
}
