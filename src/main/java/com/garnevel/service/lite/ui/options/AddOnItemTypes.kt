/*
 * Maps a list index to the content type of the add-on group at that index, using the supplied
 * function.
 */
package com.garnevel.service.lite.ui.options

import com.garnevel.feature.checkout.AddOnGroup

class AddOnItemTypes(
    private val contentType: (AddOnGroup) -> Any,
    private val items: List<AddOnGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
