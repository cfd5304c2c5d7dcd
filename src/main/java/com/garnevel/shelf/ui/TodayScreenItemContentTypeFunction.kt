package com.garnevel.shelf.ui

// Obtiene el tipo de contenido del item en la posición indicada de la lista.
class TodayScreenItemContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException before contentType is called.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
