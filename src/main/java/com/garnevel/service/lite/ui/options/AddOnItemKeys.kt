/*
 * Maps a list index to the key of the add-on group at that index, using the supplied key function.
 */
package com.garnevel.service.lite.ui.options

import com.garnevel.feature.checkout.AddOnGroup

class AddOnItemKeys(
    private val key: (AddOnGroup) -> Any,
    private val items: List<AddOnGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
