/*
 * A key function that returns null for every item.
 */
package com.garnevel.coffee.lite.ui.pos

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
