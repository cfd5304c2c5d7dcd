package com.garnevel.coffee.lite.ui.receipts

/**
 * Default per-entry lookup for the receipt list: yields no value for any entry.
 */
internal object ReceiptListNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every entry gets the same null result.
     */
    override fun invoke(p1: Any?): Any? = null
}
