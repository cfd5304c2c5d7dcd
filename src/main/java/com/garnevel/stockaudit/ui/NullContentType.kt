/*
 * Function that ignores its argument and always returns null.
 */
package com.garnevel.stockaudit.ui

private object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null

}
