package com.garnevel.quickreceive.ui

/** Returns the content type of the list item at an index. */
class DeliveriesContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or list indexing throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
