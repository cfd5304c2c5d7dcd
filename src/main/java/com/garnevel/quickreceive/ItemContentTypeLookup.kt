/*
 * Adapts a per-item contentType function into an index lookup over a fixed list.
 */
package com.garnevel.quickreceive

private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
