package com.garnevel.feature.checkout

import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PaymentChannel
import java.math.BigDecimal
import java.util.UUID

/**
 * A tender line as entered: the amount, what was handed over, and the
 * payment method it was rung with.
 */
data class TenderInput(
    val amount: BigDecimal,
    val tendered: BigDecimal = amount,
    val paymentTypeId: UUID = EMPTY_UUID,
    val name: String = "",
    val code: String = "",
    val channel: PaymentChannel = PaymentChannel.Cash,
    val reference: String? = null,
    val gateway: GatewayCapture? = null,
)
