/*
 * Maps a list index to its item's content type through the given function.
 */
package com.garnevel.qsr.lite.ui.options

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
