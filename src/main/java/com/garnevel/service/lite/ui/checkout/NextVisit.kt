/*
 * Immutable value holder where productId is non-null, while the customer, provider and previous
 * appointment ids may be null.
 */
package com.garnevel.service.lite.ui.checkout

import java.util.UUID

data class NextVisit(
    val customerId: UUID?,
    val customerName: String,
    val customerPhone: String,
    val productId: UUID,
    val providerId: UUID?,
    val previousAppointmentId: UUID?,
)
