/*
 * Draws one tappable row of the search results list for the product at a given index, and calls
 * the view model to count that result when the row is tapped. The row shows the bold product name
 * with optional discontinued and left-out badges. Under it sit the product code and a note on how
 * many extra packs the product has.
 */
package com.garnevel.count.ui.count

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnevel.core.sync.ProductLookup
import com.garnevel.count.ui.automationId
import com.garnevel.count.ui.components.DiscontinuedBadge
import com.garnevel.count.ui.components.LeftOutBadge

/**
 * A single result row in the search list, rendering a [ProductLookup].
 */
internal class SearchResultItem(
    private val items: List<ProductLookup>,
    private val vm: CountViewModel,
) {

    /**
     * Reads the row from the list given at construction, so an index outside that list throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val result = items[index]
        // Click handler is remembered per view model and result
        val onClick = remember(vm, result) { { vm.countSearchResult(result) } }
        // The automation id includes the index, so each row gets its own id, such as
        // searchResult-3.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 0.dp, vertical = 10.dp)
                .automationId("searchResult-$index"),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight with fill false lets a long name shrink to leave room for the badges
                // without stretching a short one.
                Text(
                    result.product.name,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (result.product.isDiscontinued) DiscontinuedBadge()
                if (result.product.isLeftOutOfCount) LeftOutBadge()
            }
            // code + (pack count note)
            Text(
                buildString {
                    append(result.product.code)
                    // The first pack is left out of the note: three packs show the code followed
                    // by "  +2 pack", while one pack or none shows only the code.
                    if (result.packs.size > 1) append("  +${result.packs.size - 1} pack")
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
