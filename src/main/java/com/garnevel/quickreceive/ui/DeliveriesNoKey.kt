package com.garnevel.quickreceive.ui

/** Maps every list item to null. */
object DeliveriesNoKey : (Any?) -> Nothing? {
    /**
     * Returns null for every input, including a null item.
     */
    override fun invoke(value: Any?): Nothing? = null
}
