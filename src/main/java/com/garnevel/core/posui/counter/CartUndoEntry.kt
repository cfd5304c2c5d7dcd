package com.garnevel.core.posui.counter

/**
 * Instantánea reversible de una o más líneas retiradas de un carrito.
 *
 * [removed] guarda cada línea junto con su posición original en el carrito.
 *
 * [token] distingue instantáneas por lo demás idénticas tomadas en momentos
 * distintos.
 */
data class CartUndoEntry<T>(
    val removed: List<Pair<Int, T>>,
    val label: String,
    val token: Long,
)
