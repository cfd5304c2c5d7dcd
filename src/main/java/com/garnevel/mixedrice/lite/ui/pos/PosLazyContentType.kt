/*
 * Maps a list index to the content type of items[index].
 */
package com.garnevel.mixedrice.lite.ui.pos

class PosLazyContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
