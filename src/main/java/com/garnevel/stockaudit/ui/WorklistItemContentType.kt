/*
 * Maps a lazy-list index to the content type of the item there; the index must be within items.
 */
package com.garnevel.stockaudit.ui

private class WorklistItemContentType(
    private val contentType: (AuditItemUi) -> Any?,
    private val items: List<AuditItemUi>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])

}
