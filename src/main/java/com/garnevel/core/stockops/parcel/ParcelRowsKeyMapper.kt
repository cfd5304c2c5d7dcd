package com.garnevel.core.stockops.parcel

// Maps an item index to the key of the item at that index.
class ParcelRowsKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * items[index] throws when index is outside items, so items must match the list's item count.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
