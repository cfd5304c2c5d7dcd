/*
 * Maps a lazy-list index to the key computed for the item at that index.
 */
package com.garnevel.stockaudit.ui

private class WorklistItemKey(
    private val key: (AuditItemUi) -> Any,
    private val items: List<AuditItemUi>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])

}
