package com.garnevel.service.lite.ui.today

/** Resolves the content type of the item at a given index by applying [contentType] to it. */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The item at p1, not the index, is passed to contentType.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
