package com.garnevel.core.stockops.parcel

// Default lazy-list key/content type: none.
object ParcelPhotosNullKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no key or content type is supplied for any photo.
     */
    override fun invoke(it: Any?): Any? = null
}
