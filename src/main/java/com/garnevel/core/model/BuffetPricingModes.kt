/*
 * Names the pricing-mode strings that BuffetPackage compares its pricingMode against.
 */
package com.garnevel.core.model

object BuffetPricingModes {
    const val TIMED     = "Timed"
    const val BY_WEIGHT = "ByWeight"
    const val BOTH      = "Both"
}
