/*
 * A function that ignores its argument and always returns null.
 */
package com.garnevel.mixedrice.lite.ui.pos

object PosLazyNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
