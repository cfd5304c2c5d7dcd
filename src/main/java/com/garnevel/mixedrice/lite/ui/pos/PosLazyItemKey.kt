/*
 * Maps a list index to the key computed for items[index].
 */
package com.garnevel.mixedrice.lite.ui.pos

class PosLazyItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
