package com.garnevel.shelf.ui

// Función sin captura que devuelve siempre null.
object TodayScreenNullKeyFunction : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every item maps to null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
