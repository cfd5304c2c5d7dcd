/*
 * A content-type function that ignores its item and always returns null.
 */
package com.garnevel.service.lite.ui.options

object DefaultItemType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
