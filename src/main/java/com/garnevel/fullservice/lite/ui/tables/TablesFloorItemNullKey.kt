/*
 * Key function that ignores its argument and always returns null.
 */
package com.garnevel.fullservice.lite.ui.tables

internal object TablesFloorItemNullKey : (Any?) -> Any? {
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(it: Any?): Any? = null
}
