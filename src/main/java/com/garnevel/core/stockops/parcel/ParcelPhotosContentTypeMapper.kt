package com.garnevel.core.stockops.parcel

// Maps an item index to the content type of the item at that index.
class ParcelPhotosContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
