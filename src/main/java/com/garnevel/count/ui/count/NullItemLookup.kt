package com.garnevel.count.ui.count

/**
 * Gives null for every item, whatever it is.
 */
private object NullItemLookup : (Any?) -> Void? {
    override fun invoke(item: Any?): Nothing? = null
}
