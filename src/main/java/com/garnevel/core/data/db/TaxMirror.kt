/*
 * Holds a tax's id, JSON and optional code, plus two Long-typed settings.
 */
package com.garnevel.core.data.db

public data class TaxMirror(
    public val taxId: kotlin.String,
    public val json: kotlin.String,
    public val code: kotlin.String?,
    public val applyOnReceipt: kotlin.Long,
    public val isDiscontinued: kotlin.Long,
)
