/*
 * Draws the counted product card for one list index, marking it fresh when its product id equals
 * freshProductId and discontinued when the id is in discontinuedIds.
 */
package com.garnevel.count.ui.count

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import java.util.UUID

/** Draws the card of the counted product group at an index of [items]. */
internal class CountedProductItem(
    private val items: List<CountedProductGroup>,
    private val localContributionIds: Set<UUID>,
    private val freshProductId: UUID?,
    private val discontinuedIds: Set<UUID>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val group = items[index]
        // Every card gets the same localContributionIds set; a null freshProductId never equals a
        // group's id, so then no card is fresh.
        CountedProductCard(
            group = group,
            localContributionIds = localContributionIds,
            freshlyCounted = group.productId == freshProductId,
            discontinued = group.productId in discontinuedIds,
        )
    }
}
