/*
 * An item function that ignores its argument and always returns null.
 */
package com.garnevel.retail.lite.ui.pos

object CartSheetNullItemLambda : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
