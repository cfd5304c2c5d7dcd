/*
 * Returns null for any item, whatever is passed in.
 */
package com.garnevel.retail.lite.ui.pos

object SavedTicketsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
