/*
 * Holds a payment type's code, name, amount and channel, along with nullable display fields.
 */
package com.garnevel.core.model

import java.math.BigDecimal
import java.util.UUID

/**
 * paymentChannel defaults to PaymentChannel.Cash, and color, imageStoreId and iconClass default to
 * null.
 */
data class TillClosurePaymentSummary(
    val paymentTypeId: UUID = EMPTY_UUID,
    val code: String = "",
    val name: String = "",
    val amount: BigDecimal = BigDecimal.ZERO,
    val paymentChannel: PaymentChannel = PaymentChannel.Cash,
    val color: String? = null,
    val imageStoreId: String? = null,
    val iconClass: String? = null
)
