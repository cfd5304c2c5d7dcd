/*
 * A content-type function that returns null for any item passed in.
 */
package com.garnevel.quickreceive.ui

internal object ReviewItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
