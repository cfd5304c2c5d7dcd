package com.garnevel.core.data.db

/** Local copy of a per-product commission rule ([CommissionRuleMirror]). */
data class CommissionRuleMirror(
    val commissionRuleId: String,
    val productId: String,
    val json: String,
    val isActive: Long,
)
