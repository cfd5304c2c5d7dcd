package com.garnevel.count.ui.held

/**
 * A positional key function: maps an index to the key of the line at that index.
 */
class PostLineKeyFunction(
    private val key: (PostLine) -> Any,
    private val items: List<PostLine>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
