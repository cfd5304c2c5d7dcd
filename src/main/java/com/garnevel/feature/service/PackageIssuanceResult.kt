/*
 * Carries, in one value, the customer package balances reported as created.
 */
package com.garnevel.feature.service

import com.garnevel.core.model.CustomerPackageBalance

data class PackageIssuanceResult(
    val created: List<CustomerPackageBalance>,
)
