/*
 * Predicate that matches any line item with the same id as the given line.
 */
package com.garnevel.service.lite.ui.sell

import com.garnevel.core.model.LineItem

internal class LineItemMatch(private val line: LineItem) : (LineItem) -> Boolean {
    override fun invoke(it: LineItem): Boolean = it.lineItemId == line.lineItemId
}
