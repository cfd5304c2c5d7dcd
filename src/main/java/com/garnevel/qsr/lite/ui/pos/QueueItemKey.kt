/*
 * Turns a list index into that item's key using the given selector; an index outside items throws.
 */
package com.garnevel.qsr.lite.ui.pos

class QueueItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
