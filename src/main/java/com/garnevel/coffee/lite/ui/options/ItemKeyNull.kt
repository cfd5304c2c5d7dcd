package com.garnevel.coffee.lite.ui.options

/**
 * Default `contentType` for the first `items(...)` call: maps every item to null.
 */
object ItemKeyNull : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null result.
     */
    override fun invoke(item: Any?): Any? = null
}
