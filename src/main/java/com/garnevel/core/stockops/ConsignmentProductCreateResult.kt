/*
 * Reports a creation outcome: every field except success has a default, and retryability stays
 * false unless set.
 */
package com.garnevel.core.stockops

data class ConsignmentProductCreateResult(
    val success: Boolean,
    val product: ReceivableProductDto? = null,
    val imageStoreId: String? = null,
    val errorCode: String? = null,
    val error: String? = null,
    val isRetryable: Boolean = false,
)
