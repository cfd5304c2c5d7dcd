package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * An active upsell ready to be displayed.
 */
data class UpsellSuggestion(
    val suggestedProductId: UUID = EMPTY_UUID,
    val productName: String = "",
    val price: BigDecimal = BigDecimal.ZERO,
    val imageStoreId: String? = null,
    val script: String? = null,
    val displayReason: String? = null,
    val sourceType: UpsellSourceType = UpsellSourceType.Pairing,
    val sourceId: UUID = EMPTY_UUID,
    val proximityMessage: String? = null,
    val priority: Int = 0,
    val stayUntilCheckout: Boolean = true,
    val presentationId: Long = 0,
)
