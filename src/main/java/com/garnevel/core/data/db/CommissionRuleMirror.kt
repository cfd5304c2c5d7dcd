package com.garnevel.core.data.db

/** Local copy of a per-product commission rule ([CommissionRuleMirror]). */
data class CommissionRuleMirror(
    val CommissionRuleId: String,
    val ProductId: String,
    val Json: String,
    val IsActive: Long,
)
