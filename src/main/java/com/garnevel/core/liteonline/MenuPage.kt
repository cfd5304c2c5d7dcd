/*
 * A page of menu items plus its total, online and sold-out counts.
 */
package com.garnevel.core.liteonline

data class MenuPage(
    val items: List<MenuItem>,
    val total: Int,
    val online: Int,
    val soldOutToday: Int,
)
