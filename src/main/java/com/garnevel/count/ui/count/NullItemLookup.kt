/*
 * Item function that gives null for every item.
 */
package com.garnevel.count.ui.count

internal object NullItemLookup : (Any?) -> Void? {
    override fun invoke(item: Any?): Nothing? = null
}
