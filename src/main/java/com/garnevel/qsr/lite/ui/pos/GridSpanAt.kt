/*
 * Adapts a span callback that takes the item to the index-taking form a lazy grid needs, looking
 * each index up in items.
 */
package com.garnevel.qsr.lite.ui.pos

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridSpanAt(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
    return span.invoke(scope, items[index])
  }
}
