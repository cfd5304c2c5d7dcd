package com.garnevel.shelf.domain

/** The shelf-bin states. */
enum class ShelfDot { Empty, Low, Stale, Ok }
