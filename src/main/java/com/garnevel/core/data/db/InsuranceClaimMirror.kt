package com.garnevel.core.data.db

/**
 * As a data class, rows compare equal only when every field matches, Json included.
 */
public data class InsuranceClaimMirror(
    public val InsuranceClaimId: String,
    public val TicketId: String,
    public val Json: String,
    public val Drained: Long,
)
