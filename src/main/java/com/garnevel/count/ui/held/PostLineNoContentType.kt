package com.garnevel.count.ui.held

/**
 * The default content-type function: every item has no content type.
 */
object PostLineNoContentType : (Any?) -> Nothing? {
    /**
     * Every line gets the same null content type, whatever the item is.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
