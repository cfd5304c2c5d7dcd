package com.garnevel.service.lite.domain

import com.garnevel.core.model.Product
import com.garnevel.core.model.ServiceDefinition
import com.garnevel.core.model.ServicePackage

/**
 * One sellable offering: a product with its kind and, where applicable,
 * the service definition or service package behind it.
 */
data class SellItem(
    val product: Product,
    val kind: SellKind,
    val definition: ServiceDefinition? = null,
    val servicePackage: ServicePackage? = null,
) {
    // A positive definition duration wins; otherwise services fall back to the default and others to zero.
    val durationMinutes: Int
        get() = definition?.duration?.takeIf { it > 0 }
            ?: (DEFAULT_DURATION.takeIf { kind == SellKind.Service } ?: 0)

    companion object {
        // Minutes. A Service whose definition is missing or has duration 0 reports 30, while
        // Package and Goods report 0.
        const val DEFAULT_DURATION = 30
    }
}
