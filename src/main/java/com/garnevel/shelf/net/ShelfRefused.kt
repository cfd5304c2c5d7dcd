package com.garnevel.shelf.net

/** Отказ сервера с HTTP-кодом [status]. */
class ShelfRefused(val status: Int) : Exception("HTTP $status")
