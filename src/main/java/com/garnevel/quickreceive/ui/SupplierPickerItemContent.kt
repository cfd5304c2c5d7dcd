/*
 * Draws one lazy-list row per supplier option. Invoke is given an index, reads that option from
 * items, and builds a clickable row with a divider under it. The check mark comes from comparing
 * only the option's name with initial, ignoring case. A tap passes the option to onPick.
 */
package com.garnevel.quickreceive.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnevel.core.stockops.SupplierOption
import com.garnevel.core.stockops.automationId

// Row of the supplier picker list: name, optional code, and a check mark
// when the option matches the initially selected supplier name.
internal class SupplierPickerItemContent(
    private val items: List<SupplierOption>,
    private val initial: String,
    private val onPick: (SupplierOption) -> Unit,
) {
    /**
     * Called once per index from a lazy list's item content, so i must be a valid index into items
     * or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        // The match ignores case, so initial "north" marks an option named "North". Several
        // options with the same name would all be marked.
        val sel = s.name.equals(initial, ignoreCase = true)
        // The whole row is the click target. Padding added after clickable falls inside the touch
        // area, and automationId tags the row with the supplier id.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(s) }
                .padding(horizontal = 4.dp, vertical = 10.dp)
                .automationId("supplierOption-${s.supplierId}"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the text column fill the width left by the icon, which pushes the
            // check mark to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Long names are cut to one line with an ellipsis instead of wrapping.
                Text(
                    text = s.name,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The code line appears only when code is non-empty, so an option without a code
                // shows just its name.
                if (s.code.isNotEmpty()) Text(
                    text = s.code,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                )
            }
            // The icon is drawn only on a matching row. Its null contentDescription leaves it
            // without a label for accessibility services.
            if (sel) Icon(
                Icons.Filled.Check, contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // A divider follows every row, the last one included, and lies outside the clickable Row.
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}
