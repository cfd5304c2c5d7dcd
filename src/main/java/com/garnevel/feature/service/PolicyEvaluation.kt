/*
 * Holds a policy check result; by default it is allowed, with no warnings, actions, deposit, fee
 * or required override.
 */
package com.garnevel.feature.service

data class PolicyEvaluation(
    val allowed: Boolean = true,
    val warnings: List<PolicyWarning> = emptyList(),
    val requiredActions: List<PolicyAction> = emptyList(),
    val requiredDeposit: java.math.BigDecimal? = null,
    val suggestedFee: java.math.BigDecimal? = null,
    val overrideRequired: Boolean = false,
)
