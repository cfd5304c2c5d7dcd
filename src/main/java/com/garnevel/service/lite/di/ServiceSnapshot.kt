package com.garnevel.service.lite.di

import com.garnevel.core.model.CommissionRule
import com.garnevel.core.model.Employee
import com.garnevel.core.model.ServicePackage
import com.garnevel.service.lite.domain.SellItem

/**
 * Snapshot of sellable items, providers, packages and commission rules.
 */
data class ServiceSnapshot(
    val items: List<SellItem> = emptyList(),
    val providers: List<Employee> = emptyList(),
    val packages: List<ServicePackage> = emptyList(),
    val commissionRules: List<CommissionRule> = emptyList(),
)
