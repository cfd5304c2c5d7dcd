package com.garnevel.count.ui.held

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The item slot of the post screen's line list: draws the line at the given
 * position. */
class PostLineItemContent(
    private val items: List<PostLine>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Only the index picks the line; an index outside items throws.
        PostLineRow(items[index])
    }
}
