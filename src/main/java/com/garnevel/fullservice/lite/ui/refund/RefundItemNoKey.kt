package com.garnevel.fullservice.lite.ui.refund

// Default content type: every item reports null.
object RefundItemNoKey : (Any?) -> Any? {
    /**
     * Never inspects its argument, so null items are accepted.
     */
    override fun invoke(item: Any?): Any? = null
}
