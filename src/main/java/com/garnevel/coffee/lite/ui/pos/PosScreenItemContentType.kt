/*
 * Maps a grid index to the content type of the item at that index.
 */
package com.garnevel.coffee.lite.ui.pos

internal class PosScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
