package com.garnevel.core.i18n

import android.content.Context
import android.content.ContextWrapper

/**
 * Wraps a [Context] so that [getSystemService] returns the **original** service
 * for "print". All other system services are delegated to the wrapped
 * (locale-specific) context.
 */
class LocalizedContext(
    localized: Context,
    private val origin: Context,
) : ContextWrapper(localized) {
    /**
     * If origin has no print service, null is returned rather than asking the localized context.
     */
    override fun getSystemService(name: String): Any? =
        if (name == Context.PRINT_SERVICE) origin.getSystemService(name)
        else super.getSystemService(name)
}
