/*
 * Holds one stored row: id, JSON, optional code and name, and a Long discontinued flag.
 */
package com.garnevel.core.data.db

data class PaymentTypeMirror(
    val paymentTypeId: String,
    val json: String,
    val code: String?,
    val name: String?,
    val isDiscontinued: Long,
)
