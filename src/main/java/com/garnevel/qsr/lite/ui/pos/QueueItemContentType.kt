/*
 * Turns a list index into that item's content type using the given selector.
 */
package com.garnevel.qsr.lite.ui.pos

class QueueItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
