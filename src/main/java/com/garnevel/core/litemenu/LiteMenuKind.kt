package com.garnevel.core.litemenu

/**
 * The Lite Menu flavour a host pairs: dishes or items.
 */
enum class LiteMenuKind { Dishes, Items }
