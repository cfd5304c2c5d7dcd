package com.garnevel.count.ui.held

/** A positional content-type function: maps an index to the content type of the
 * line at that index. */
class PostLineContentTypeFunction(
    private val contentType: (PostLine) -> Any?,
    private val items: List<PostLine>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
