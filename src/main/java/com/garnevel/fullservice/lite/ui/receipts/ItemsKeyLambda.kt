/*
 * Maps a list index to the selector's key for that item.
 */
package com.garnevel.fullservice.lite.ui.receipts

class ItemsKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
