package com.garnevel.mixedrice.lite.ui.options

/**
 * Key function that ignores its item and always returns null.
 */
internal object ItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
