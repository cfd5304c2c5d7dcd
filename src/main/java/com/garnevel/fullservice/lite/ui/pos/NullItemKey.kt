package com.garnevel.fullservice.lite.ui.pos

/** どの item に対しても null を返す。 */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, including a null item.
     */
    override fun invoke(item: Any?) = null
}
