package com.garnevel.quickreceive.ui

/** Default content type: null for every item. */
internal object ScanScreenDefaultKey : Function1<Any?, Nothing?> {
    /**
     * Any item maps to null, so all rows share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
