package com.garnevel.core.stockops.parcel

// Maps an item index to the key of the item at that index.
class ParcelPhotosKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * items[index] throws for an index outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
