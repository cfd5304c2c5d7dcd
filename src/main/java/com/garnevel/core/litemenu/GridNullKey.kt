/*
 * A function that ignores its argument and always returns null.
 */
package com.garnevel.core.litemenu

internal class GridNullKey : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
