/*
 * Pairs a replace-mapping outcome with an optional mapping, error text and error code.
 */
package com.garnevel.core.stockops

data class ConnectedMappingReplaceResult(
    val outcome: ConnectedMappingReplaceOutcome,
    val mapping: ConnectedMappingDto? = null,
    val error: String? = null,
    val errorCode: String? = null,
) {
    /**
     * True only for Success; Transient and every other outcome count as failure.
     */
    val success: Boolean get() = outcome == ConnectedMappingReplaceOutcome.Success
}
