/*
 * Maps a list index to the content type computed for that item.
 */
package com.garnevel.core.litemenu

internal class GridContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
