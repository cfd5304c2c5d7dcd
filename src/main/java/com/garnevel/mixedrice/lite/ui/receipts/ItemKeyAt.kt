/*
 * Looks up the item at an index and returns its key.
 */
package com.garnevel.mixedrice.lite.ui.receipts

class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    @Override
    override fun invoke(index: Int): Any = key(items[index])
}
