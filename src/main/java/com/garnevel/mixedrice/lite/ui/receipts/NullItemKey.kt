package com.garnevel.mixedrice.lite.ui.receipts

// Default content type: no type for any item.
object NullItemKey : Function1<Any?, Void?> {
    /**
     * Null for every item, so all items share one content type.
     */
    @Override
    override fun invoke(obj: Any?): Void? = null
}
