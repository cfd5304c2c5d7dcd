/*
 * Maps a list index to the key of the variance group at that index, using the supplied key
 * function.
 */
package com.garnevel.service.lite.ui.options

import com.garnevel.feature.checkout.VarianceGroup

class VarianceItemKeys(
    private val key: (VarianceGroup) -> Any,
    private val items: List<VarianceGroup>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
