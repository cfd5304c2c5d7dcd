package com.garnevel.service.lite.ui.sell

// Default item key: no explicit key is supplied.
object CustomerSheetNullKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item and ignores the argument.
     */
    override fun invoke(it: Any?): Nothing? = null
}
