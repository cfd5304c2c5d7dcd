/*
 * Labels a line item by its description, or an empty string when it has none.
 */
package com.garnevel.service.lite.ui.sell

import com.garnevel.core.model.LineItem

internal object LineDescriptionOrEmpty : (LineItem) -> String {
    override fun invoke(it: LineItem): String = it.description.orEmpty()
}
