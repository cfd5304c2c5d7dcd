package com.garnevel.shelf.ui

// Obtiene la clave del item en la posición indicada de la lista.
class TodayScreenItemKeyFunction(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException before the key is called.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
