package com.garnevel.core.stockops.ui

/** The default content type of a settlement in the lazy list: none. */
object SettlementListDefaultContentType : (Any?) -> Nothing? {
    /**
     * Null for every item, so all settlements share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
