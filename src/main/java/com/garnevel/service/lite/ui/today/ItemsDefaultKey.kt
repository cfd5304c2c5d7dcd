package com.garnevel.service.lite.ui.today

/** Content type used for list items when none is given: always null. */
internal object ItemsDefaultKey : (Any?) -> Any? {
    /**
     * Every item maps to the same null value, whatever it is.
     */
    override fun invoke(p1: Any?): Any? = null
}
