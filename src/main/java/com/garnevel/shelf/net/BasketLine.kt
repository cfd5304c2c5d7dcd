package com.garnevel.shelf.net

/** Строка корзины: код полки и количество. */
data class BasketLine(val locationCode: String, val quantity: Int)
