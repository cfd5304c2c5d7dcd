/*
 * Returns the key the given function computes for the item at an index.
 */
package com.garnevel.service.lite.ui.sell

class TicketSheetKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
