package com.garnevel.quickreceive

/** Default content type for lazy list items: every item yields null. */
object ConnectedListItemsNullKey : (Any?) -> Any? {
    /**
     * Ignores the item; every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
