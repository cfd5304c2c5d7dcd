package com.garnevel.fullservice.lite.ui.pos

/** index から item の content type を引く。 */
internal class ItemTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * A null content type from contentType is returned unchanged.
     */
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
