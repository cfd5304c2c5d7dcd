/*
 * Maps a list index to a content type by applying the given function to that item.
 */
package com.garnevel.mixedrice.lite.ui.options

internal class AddOnGroupContentTypeLookup(
    private val contentType: (kotlin.Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
