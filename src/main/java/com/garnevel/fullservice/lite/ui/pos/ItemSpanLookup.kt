/*
 * Adapts an item-based span function to the index-based span callback of a lazy grid by reading
 * items by position.
 */
package com.garnevel.fullservice.lite.ui.pos

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** index から item の span を引く。 */
internal class ItemSpanLookup(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws, as List.get does.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        val item = items[index]
        return span(scope, item)
    }
}
