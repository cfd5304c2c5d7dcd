package com.garnevel.core.data.db

/**
 * `TaxMirror` row; ApplyOnReceipt and IsDiscontinued are held as Long, not Boolean.
 */
public data class TaxMirror(
    public val TaxId: kotlin.String,
    public val Json: kotlin.String,
    public val Code: kotlin.String?,
    public val ApplyOnReceipt: kotlin.Long,
    public val IsDiscontinued: kotlin.Long,
)
