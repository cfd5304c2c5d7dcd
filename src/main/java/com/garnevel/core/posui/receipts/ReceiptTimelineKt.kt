/*
 * Draws a horizontally scrollable row of Material 3 filter chips, one per given filter, marking
 * the chip equal to selected. Tapping a chip only reports it through onSelect, so the caller holds
 * the selection and passes it back. Each chip gets a string-resource label and an automation id
 * built from the filter's name.
 */
@file:JvmName("ReceiptTimelineKt")

package com.garnevel.core.posui.receipts

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId

/** The receipt filter chips; renders nothing when there are fewer than two. */
@Composable
fun ReceiptFilterChips(
  chips: List<ReceiptFilter>,
  selected: ReceiptFilter,
  onSelect: (ReceiptFilter) -> Unit,
  modifier: Modifier = Modifier,
) {
  // With zero or one filter there is nothing to choose between, so nothing is drawn.
  if (chips.size < 2) return
  // horizontalScroll lets the row run past the screen width instead of clipping the chips.
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .horizontalScroll(rememberScrollState())
        .padding(horizontal = 0.dp, vertical = 2.dp)
        .automationId("receiptFilters"),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Chips follow the list's order; a duplicate filter would render twice with the same
    // automation id.
    chips.forEach { chip ->
      FilterChip(
        selected = selected == chip,
        onClick = { onSelect(chip) },
        label = {
          Text(
            stringResource(
              when (chip) {
                // This when must cover every filter, so a new ReceiptFilter value won't compile
                // until it gets a label here.
                ReceiptFilter.All -> R.string.receipts_filter_all
                ReceiptFilter.DineIn -> R.string.receipts_filter_dine_in
                ReceiptFilter.Takeaway -> R.string.receipts_filter_takeaway
                ReceiptFilter.InShop -> R.string.receipts_filter_in_shop
                ReceiptFilter.Online -> R.string.receipts_filter_online
              },
            ),
          )
        },
        modifier = Modifier.automationId("receiptFilter-${chip.name}"),
      )
    }
  }
}
