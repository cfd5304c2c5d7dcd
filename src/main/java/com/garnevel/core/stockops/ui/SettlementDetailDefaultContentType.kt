package com.garnevel.core.stockops.ui

/** The default content type of a settlement line in the lazy list: none. */
object SettlementDetailDefaultContentType : (Any?) -> Nothing? {
    /**
     * Null for every item, so all lines share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
