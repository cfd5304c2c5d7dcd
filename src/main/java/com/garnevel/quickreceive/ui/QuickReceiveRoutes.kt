/*
 * Holds eleven compile-time string constants, one per route, so code that names a route can share
 * one spelling of it.
 */
package com.garnevel.quickreceive.ui

/**
 * Route names of the Quick Receive flow.
 */
internal object QuickReceiveRoutes {
    /**
     * Each value is distinct and lowercase, and hyphens join multi-word names such as
     * vendor-picker and new-vendor-item.
     */
    const val Start = "start"
    const val VendorPicker = "vendor-picker"
    const val Deliveries = "deliveries"
    const val Documents = "documents"
    const val Scan = "scan"
    const val Parcels = "parcels"
    const val Collect = "collect"
    const val Settlements = "settlements"
    const val Review = "review"
    const val Posted = "posted"
    const val NewVendorItem = "new-vendor-item"
}
