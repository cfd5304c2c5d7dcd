/*
 * Maps a list index to the key function's result for that chip.
 */
package com.garnevel.core.litemenu

internal class ChipKeyAt(
    private val key: (MenuChip) -> Any,
    private val items: List<MenuChip>,
) : (Int) -> Any {
    override fun invoke(it: Int): Any = key(items[it])
}
