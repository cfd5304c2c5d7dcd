package com.garnevel.coffee.lite.ui.options

/** Default `contentType` for the second `items(...)` call: maps every item to null. */
object ItemContentTypeNull : (Any?) -> Any? {
    /**
     * Ignores its argument, so all items share one null content type.
     */
    override fun invoke(item: Any?): Any? = null
}
