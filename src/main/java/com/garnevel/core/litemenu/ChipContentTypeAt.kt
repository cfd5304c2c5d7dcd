/*
 * Adapts a per-chip content-type function to a lookup by list index.
 */
package com.garnevel.core.litemenu

internal class ChipContentTypeAt(
    private val contentType: (MenuChip) -> Any?,
    private val items: List<MenuChip>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
