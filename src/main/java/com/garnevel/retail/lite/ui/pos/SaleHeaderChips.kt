/*
 * Draws the point-of-sale header: a cashier chip with an initials avatar, the cashier name and a
 * till line, plus any caller-supplied trailing chips beside it or wrapped below it.
 * SaleHeaderChips passes the cashier chip and the extra slot to one Layout as two content groups.
 * It sums the trailing chips' intrinsic widths and keeps a single row only when the cashier chip
 * would still get CashierChipMinWidth. The cashier chip is then measured at a fixed width: the
 * space the row leaves over, or the full width when wrapping.
 */
package com.garnevel.retail.lite.ui.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.garnevel.retail.lite.R

/**
 * Threshold for the single-row test: the row is kept only while the cashier chip's leftover width
 * is at least this.
 */
val CashierChipMinWidth = 160.dp

// Cashier identity chip plus optional trailing chips laid out as one unit:
// side by side when the cashier chip still gets at least CashierChipMinWidth,
// otherwise the trailing chips wrap into rows beneath it. The trailing chips'
// intrinsic widths decide between the two layouts.
@Composable
fun SaleHeaderChips(
    cashier: String,
    tillNo: String,
    modifier: Modifier = Modifier,
    extra: @Composable () -> Unit = {}
) {
    Layout(
        modifier = modifier.testTag("saleHeaderChips"),
        contents = listOf<@Composable () -> Unit>({ CashierChip(cashier, tillNo) }, extra),
        measurePolicy = remember {
            MultiContentMeasurePolicy { measurables, constraints ->
                val first = measurables[0]
                val second = measurables[1]
                val maxW = constraints.maxWidth
                val gap = ChipGap.roundToPx()
                // The width each trailing chip wants with no limit; these widths decide the layout
                // before anything is measured.
                val secondWidth = second.map { it.maxIntrinsicWidth(Int.MAX_VALUE) }
                val secondGaps = (secondWidth.size - 1).coerceAtLeast(0) * gap
                val secondNatural = secondWidth.sum() + secondGaps
                // Example at density 1 with maxW 600 and trailing widths 100 and 120: natural
                // width is 100+120+8 = 228, and 600-228-8 = 364 is not below 160, so this is false
                // and the chips stay in one row.
                val leftRoom = maxW - secondNatural - gap < CashierChipMinWidth.roundToPx()
                val singleRow = secondWidth.isEmpty() || !leftRoom

                val secondPlaceables = second.mapIndexed { idx, m ->
                    m.measure(Constraints(maxWidth = if (singleRow) secondWidth[idx].coerceIn(0, maxW) else maxW))
                }
                val secondRowWidth = secondPlaceables.sumOf { it.width } + secondGaps
                // In the example, the cashier chip gets 600-228-8 = 364 px; with no trailing
                // chips, or when wrapping, it spans the whole width.
                val availableTop = if (secondPlaceables.isNotEmpty() && singleRow) {
                    maxW - secondRowWidth - gap
                } else {
                    maxW
                }
                val firstPlaceable =
                    first.firstOrNull()?.measure(Constraints.fixedWidth(availableTop.coerceAtLeast(0)))
                val firstHeight = firstPlaceable?.height ?: 0
                val secondMaxHeight = secondPlaceables.maxOfOrNull { it.height } ?: 0

                if (singleRow) {
                    val rowHeight = maxOf(firstHeight, secondMaxHeight)
                    layout(maxW, rowHeight) {
                        firstPlaceable?.placeRelative(0, (rowHeight - firstHeight) / 2)
                        // Trailing chips start one gap after the cashier chip: at 372 and 480 in
                        // the example, ending flush at 600.
                        var x = availableTop + gap
                        secondPlaceables.forEach { p ->
                            p.placeRelative(x, (rowHeight - p.height) / 2)
                            x += p.width + gap
                        }
                    }
                } else {
                    val rowGap = RowGap.roundToPx()
                    // One chip beats splitting an individual chip's label.
                    val rows = mutableListOf(mutableListOf<Placeable>())
                    var rowWidth = 0
                    secondPlaceables.forEach { p ->
                        val currentRow = rows.last()
                        val separator = if (currentRow.isEmpty()) 0 else gap
                        // Greedy packing: a chip opens a new row only when the current row is
                        // non-empty and adding the chip would pass maxW, so an oversized chip
                        // still gets a row of its own. With maxW 300 and widths 100, 120 and 90,
                        // the rows become [100, 120] and [90].
                        if (currentRow.isNotEmpty() && rowWidth + separator + p.width > maxW) {
                            rows += mutableListOf(p)
                            rowWidth = p.width
                        } else {
                            rowWidth += separator + p.width
                            currentRow += p
                        }
                    }
                    val rowHeights = rows.map { row -> row.maxOfOrNull { it.height } ?: 0 }
                    val bodyHeight =
                        rowHeights.sum() + rowGap * rowHeights.size
                    layout(maxW, firstHeight + bodyHeight) {
                        // When wrapping, the cashier chip sits alone at the top at full width.
                        firstPlaceable?.placeRelative(0, 0)
                        var y = firstHeight + rowGap
                        rows.forEachIndexed { rowIndex, row ->
                            var x = 0
                            row.forEach { placeable ->
                                placeable.placeRelative(
                                    x,
                                    y + (rowHeights[rowIndex] - placeable.height) / 2
                                )
                                x += placeable.width + gap
                            }
                            y += rowHeights[rowIndex] + rowGap
                        }
                    }
                }
            }
        }
    )
}

@Composable
private fun CashierChip(cashier: String, tillNo: String) {
    Surface(
        modifier = Modifier.testTag("cashierChip"),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.primaryContainer
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 42 dp primary-coloured circle that holds the initials.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(MaterialTheme.colorScheme.primary, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = initials(cashier),
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    modifier = Modifier.testTag("cashierName"),
                    text = cashier,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    modifier = Modifier.testTag("cashierTill"),
                    text = stringResource(R.string.pos_till_number, tillNo),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Builds the avatar text from the uppercased first letter of up to two words; only the space
 * character splits words, and runs of spaces are skipped, so "  ana  maria lopez" gives "AM". A
 * blank name falls back to "C".
 */
fun initials(name: String): String =
    name.trim()
        .split(" ")
        .filter { it.isNotEmpty() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { "C" }

/**
 * Horizontal gap between trailing chips, and between the cashier chip and the first trailing chip
 * in a row.
 */
private val ChipGap = 8.dp
/**
 * Vertical gap below the cashier chip and between wrapped rows; only the wrapped layout uses it.
 */
private val RowGap = 6.dp
