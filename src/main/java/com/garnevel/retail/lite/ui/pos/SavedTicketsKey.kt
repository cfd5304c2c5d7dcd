/*
 * Maps a list index to the key of that saved ticket.
 */
package com.garnevel.retail.lite.ui.pos

class SavedTicketsKey(
    private val key: (SavedTicket) -> Any,
    private val items: List<SavedTicket>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
