package com.garnevel.coffee.lite.ui.options

/** Adapter for the `contentType` of the second `items(...)` call. */
class AddOnGroupContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, and contentType may still return null.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
