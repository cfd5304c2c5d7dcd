package com.garnevel.fullservice.lite.ui.pos

/** index から item の key を引く。 */
internal class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * An index outside items throws; key must return a non-null value.
     */
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
