/*
 * A content-type function that returns null for every item passed to it.
 */
package com.garnevel.qsr.lite.ui.options

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
