/*
 * Maps a list index to the content type of that saved ticket.
 */
package com.garnevel.retail.lite.ui.pos

class SavedTicketsContentType(
    private val contentType: (SavedTicket) -> Any?,
    private val items: List<SavedTicket>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
