package com.garnevel.service.lite.ui.today

/** Resolves the key of the item at a given index by applying [key] to it. */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when p1 is outside 0 until items.size.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
