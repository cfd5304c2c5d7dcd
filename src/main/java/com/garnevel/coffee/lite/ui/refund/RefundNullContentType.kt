/*
 * Content type function that always returns null, so every item shares one type.
 */
package com.garnevel.coffee.lite.ui.refund

object RefundNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
