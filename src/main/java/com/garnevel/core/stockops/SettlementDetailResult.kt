package com.garnevel.core.stockops

/// <summary>Result of reading a settlement's detail.</summary>
data class SettlementDetailResult(
    val success: Boolean,
    val notFound: Boolean,
    val error: String?,
    val settlement: SettlementDetail?
)
