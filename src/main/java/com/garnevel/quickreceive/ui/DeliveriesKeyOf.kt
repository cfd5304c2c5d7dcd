package com.garnevel.quickreceive.ui

/** Returns the key of the list item at an index. */
class DeliveriesKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or list indexing throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
