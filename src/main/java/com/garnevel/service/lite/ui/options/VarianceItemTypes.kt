/*
 * Maps a list index to the content type of the variance group at that index, using the supplied
 * function.
 */
package com.garnevel.service.lite.ui.options

import com.garnevel.feature.checkout.VarianceGroup

class VarianceItemTypes(
    private val contentType: (VarianceGroup) -> Any,
    private val items: List<VarianceGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
