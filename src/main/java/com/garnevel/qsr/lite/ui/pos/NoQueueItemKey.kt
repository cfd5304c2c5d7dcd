package com.garnevel.qsr.lite.ui.pos

/** Default key selector for queue items: no explicit key. */
object NoQueueItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so no item gets a distinct key.
     */
    override fun invoke(item: Any?): Any? = null
}
