package com.garnevel.quickreceive

/** Maps a lazy list index to the content type of the item at that index. */
public class ConnectedListItemsContentType<T>(
    private val contentType: (item: T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Index must lie within items; the result depends only on that item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
