/*
 * Key function that ignores its item and always returns null.
 */
package com.garnevel.retail.lite.ui.pos

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
