/*
 * Holds a service interval's due state, with optional remaining kilometres and days.
 */
package com.garnevel.feature.checkout

import com.garnevel.core.model.ServiceInterval

data class ServiceDue(
    val interval: ServiceInterval,
    val state: ServiceDueState,
    val kmRemaining: Int? = null,
    val daysRemaining: Long? = null,
)
