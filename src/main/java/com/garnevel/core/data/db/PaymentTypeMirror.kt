package com.garnevel.core.data.db

/**
 * IsDiscontinued is stored as a Long; selectActive treats only 0 as active.
 */
data class PaymentTypeMirror(
    val PaymentTypeId: String,
    val Json: String,
    val Code: String?,
    val Name: String?,
    val IsDiscontinued: Long,
)
