package com.garnevel.quickreceive.ui

// Default content type for vendor list items: always null.
internal object VendorItemContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item puts all vendor items in one shared reuse pool.
     */
    override fun invoke(p1: Any?) = null
}
