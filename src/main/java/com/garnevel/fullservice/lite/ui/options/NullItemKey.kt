/*
 * Key function that ignores its argument and always returns null.
 */
package com.garnevel.fullservice.lite.ui.options

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(dummy: Any?): Nothing? = null
}
