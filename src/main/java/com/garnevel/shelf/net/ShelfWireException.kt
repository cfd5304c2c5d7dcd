/*
 * Exception type that carries only a message string, with no cause.
 */
package com.garnevel.shelf.net

class ShelfWireException(message: String) : Exception(message)
