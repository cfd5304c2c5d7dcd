package com.garnevel.service.lite.ui.sell

// Default item key: no explicit key is supplied.
object TicketSheetNullKey : (Any?) -> Nothing? {
    /**
     * Always null, whatever item is passed in.
     */
    override fun invoke(it: Any?): Nothing? = null
}
