package com.garnevel.quickreceive

/** Maps a lazy list index to the key of the item at that index. */
public class ConnectedListItemsKey<T>(
    private val key: (item: T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Index must lie within items; keys must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
