/*
 * Renders the Tables floor as one scrolling grid. A floor summary, a takeaway row and a filter bar
 * each span the full width, followed by one tile per table that passes the selected filter. The
 * filter is local saveable state: changing it recomputes `visible` through `filtered`, while
 * `FloorSummary` always counts the unfiltered list. Table taps report the table number through
 * `onOpenTable`, and `nowMs` flows down to each tile so `seatedMinutes` can label how long a party
 * has been seated. Money text everywhere goes through `money`, so the currency symbol and decimal
 * places come from composition locals.
 */
package com.garnevel.fullservice.lite.ui.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.layout.CappedAdaptive
import com.garnevel.core.designsystem.layout.isExpandedWindow
import com.garnevel.core.liteui.LocalLitePalette
import com.garnevel.core.posui.automationId
import com.garnevel.fullservice.lite.R

import java.math.BigDecimal

/**
 * `All` returns the receiver list itself rather than a copy, so an empty result under `All` can
 * only mean the input list was empty; `TablesFloor` relies on this when choosing the empty-state
 * branch.
 */
internal fun List<FloorTable>.filtered(filter: FloorFilter): List<FloorTable> =
    when (filter) {
        FloorFilter.All -> this
        FloorFilter.Occupied -> this.filter { it.occupied }
        FloorFilter.Free -> this.filter { !it.occupied }
    }

/**
 * Returns whole minutes since seating, rounded down by integer division, or null when the table
 * has no seating time. For example, seated at 1_000 with now at 150_000 gives 149_000 / 60_000 =
 * 2. A seating time later than now yields 0 instead of a negative value.
 */
fun seatedMinutes(
    seatedAtMs: Long?,
    nowMs: Long,
): Int? = seatedAtMs?.let { ((nowMs - it) / 60_000).coerceAtLeast(0).toInt() }

/**
 * The Tables floor as a responsive grid: summary, takeaway row, filter buttons,
 * then the table tiles. Each tile is keyed by its table number.
 */
@Composable
fun TablesFloor(
    tables: List<FloorTable>,
    takeawayOpen: Int,
    nowMs: Long,
    onOpenTable: (String) -> Unit,
    onTakeaway: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `rememberSaveable` keeps the chosen filter across recomposition and saved-state restoration.
    // It is not reset when `tables` changes.
    var filter by rememberSaveable { mutableStateOf(FloorFilter.All) }
    val visible = tables.filtered(filter)

    // Expanded windows use `CappedAdaptive` with 104.dp and 6; every other window uses a fixed
    // three-column grid.
    val columns =
        if (isExpandedWindow()) CappedAdaptive(104.dp, 6) else GridCells.Fixed(3)

    LazyVerticalGrid(
        columns = columns,
        modifier = modifier,
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every header item spans `maxLineSpan`, so each one fills a full row whatever the column
        // count. The string keys keep these items distinct from the table tiles.
        item(key = "summary", span = { GridItemSpan(maxLineSpan) }) {
            // Gets the full `tables` list, not `visible`, so the summary figures stay the same
            // whichever filter is selected.
            FloorSummary(tables)
        }
        item(key = "takeaway", span = { GridItemSpan(maxLineSpan) }) {
            TakeawayRow(takeawayOpen = takeawayOpen, onClick = onTakeaway)
        }
        item(key = "filter", span = { GridItemSpan(maxLineSpan) }) {
            // Pair order decides segment order, and each index feeds `itemShape` so only the outer
            // segments get rounded ends.
            val filterOptions =
                listOf(
                    FloorFilter.All to stringResource(R.string.tables_filter_all),
                    FloorFilter.Occupied to stringResource(R.string.tables_filter_occupied),
                    FloorFilter.Free to stringResource(R.string.tables_filter_free),
                )
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // The automation id comes from the lowercased enum name, e.g. `Occupied` becomes
                // "tablesFilter-occupied".
                filterOptions.forEachIndexed { index, (option, title) ->
                    SegmentedButton(
                        selected = filter == option,
                        onClick = { filter = option },
                        shape = SegmentedButtonDefaults.itemShape(index, filterOptions.size),
                        modifier =
                            Modifier
                                .weight(1f)
                                .automationId("tablesFilter-${option.name.lowercase()}"),
                        icon = {},
                        label = {
                            Text(
                                text = title,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        },
                    )
                }
            }
        }
        // The empty message shows only when a filter hides every table. If `tables` itself is
        // empty, the else branch runs with a count of 0 and shows nothing below the filter bar.
        // Under `All` this branch can't be reached, because `filtered` returns the whole list.
        if (visible.isEmpty() && tables.isNotEmpty()) {
            item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                EmptyFilter(filter)
            }
        } else {
            // The key lambda maps each entry to its table number, so table numbers must be unique
            // within `visible` for the keys to be valid.
            items(
                count = visible.size,
                key = TablesFloorItemKey({ (it as FloorTable).no }, visible),
                span = TablesFloorItemSpan({ _, _ -> GridItemSpan(1) }, visible),
                contentType = TablesFloorItemContentType(TablesFloorItemNullKey, visible),
            ) { index ->
                TablesFloorItemContent(visible, nowMs, onOpenTable)(this, index)
            }
        }
    }
}

/**
 * Builds display money by placing the current currency symbol directly before the number formatted
 * with the current decimal-place setting. It is composable only because it reads composition
 * locals.
 */
@Composable
private fun money(decimal: BigDecimal): String =
    LocalCurrencySymbol.current +
        NumberFormats.money(decimal, LocalMoneyDecimalPlaces.current)

@Composable
private fun FloorSummary(tables: List<FloorTable>) {
    val palette = LocalLitePalette.current
    // The free count shown below is derived as `tables.size - occupied`. For example, 10 tables
    // with 4 occupied shows 4 and 6.
    val occupied = tables.count { it.occupied }
    // Only occupied tables add to the open-orders total. With no occupied tables the fold returns
    // `BigDecimal.ZERO`, which still renders as a formatted zero amount.
    val total = tables.filter { it.occupied }.fold(BigDecimal.ZERO) { sum, t -> sum.add(t.total) }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each trailing string is the automation id put on that stat's value text.
            Stat(
                stringResource(R.string.tables_filter_occupied),
                occupied.toString(),
                palette.primary,
                "tablesOccupied",
            )
            VerticalDivider(
                modifier = Modifier.height(36.dp),
                color = palette.line,
            )
            Stat(
                stringResource(R.string.tables_filter_free),
                (tables.size - occupied).toString(),
                palette.green,
                "tablesFree",
            )
            VerticalDivider(
                modifier = Modifier.height(36.dp),
                color = palette.line,
            )
            Stat(
                stringResource(R.string.tables_open_orders),
                money(total),
                palette.ink,
                "tablesOpenTotal",
            )
        }
    }
}

/**
 * A `RowScope` extension so `weight(1f)` can split the summary row evenly among its three stats.
 */
@Composable
private fun RowScope.Stat(
    title: String,
    value: String,
    color: Color,
    id: String,
) {
    val palette = LocalLitePalette.current
    // `mergeDescendants` makes accessibility services treat the value and its title as one node.
    Column(
        modifier = Modifier.weight(1f).padding(horizontal = 4.dp).semantics(mergeDescendants = true) {},
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = value,
            modifier = Modifier.automationId(id),
            color = color,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = title,
            color = palette.muted,
            style = MaterialTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun TakeawayRow(
    takeawayOpen: Int,
    onClick: () -> Unit,
) {
    val palette = LocalLitePalette.current
    // The whole surface is the click target, and the 64.dp minimum height keeps it a comfortable
    // touch size.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .clickable(onClick = onClick)
                .automationId("takeawayRow"),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier =
                    Modifier
                        .size(40.dp)
                        .background(palette.primary.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icons here carry a null description, so the row's meaning comes from its
                // text alone.
                Icon(
                    imageVector = Icons.Filled.ShoppingBag,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = palette.primary,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.takeaway_title),
                    color = palette.ink,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text =
                        if (takeawayOpen == 0) {
                            stringResource(R.string.takeaway_new_order)
                        } else {
                            stringResource(R.string.takeaway_open, takeawayOpen)
                        },
                    modifier = Modifier.automationId("takeawayRowStatus"),
                    color = if (takeawayOpen == 0) palette.muted else palette.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = palette.muted,
            )
        }
    }
}

/**
 * Draws one table tile. Occupied tiles show a gradient, the seated time, the money total and an
 * item count. Free tiles show a plain surface and the free label. `onClick` is the only input the
 * tile acts on.
 */
@Composable
internal fun FloorTile(
    table: FloorTable,
    nowMs: Long,
    onClick: () -> Unit,
) {
    val palette = LocalLitePalette.current
    // White text is used only on the occupied gradient; free tiles use the palette ink colour on
    // the plain surface.
    val fg = if (table.occupied) Color.White else palette.ink
    // Both strings are resolved once here because they are reused in the semantics description and
    // in the visible text.
    val freeText = stringResource(R.string.table_status_free)
    val moneyText = money(table.total)
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = 112.dp)
                .then(
                    if (table.occupied) {
                        Modifier.background(
                            Brush.verticalGradient(
                                listOf(palette.heroTop, palette.primary),
                            ),
                            RoundedCornerShape(20.dp),
                        )
                    } else {
                        Modifier.background(
                            MaterialTheme.colorScheme.surface,
                            RoundedCornerShape(20.dp),
                        )
                    },
                )
                .clickable(onClick = onClick)
                .semantics {
                    // Gives screen readers the table number followed by either the money total or
                    // the free label, e.g. "12, " plus the formatted total.
                    contentDescription =
                        "${table.no}, ${if (table.occupied) moneyText else freeText}"
                }.automationId("tableTile-${table.no}")
                .padding(12.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = table.no,
                color = fg,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            if (table.occupied) {
                val minutes = seatedMinutes(table.seatedAtMs, nowMs)
                // `weight(1f, fill = false)` lets the time label shrink and ellipsize instead of
                // pushing the table number out of the row.
                Row(
                    modifier = Modifier.weight(1f, fill = false).padding(start = 2.dp, top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Schedule,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = fg.copy(alpha = 0.9f),
                    )
                    Spacer(modifier = Modifier.width(1.dp))
                    Text(
                        text =
                            if (minutes != null && minutes >= 1) {
                                stringResource(R.string.table_seated_minutes, minutes)
                            } else {
                                stringResource(R.string.table_seated_now)
                            },
                        color = fg.copy(alpha = 0.9f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        Column(
            modifier = Modifier.padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (table.occupied) {
                Text(
                    text = moneyText,
                    modifier = Modifier.automationId("tableStatus-${table.no}"),
                    color = fg,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // `table.items` is passed both to choose the plural form and as the format
                // argument.
                Text(
                    text = pluralStringResource(R.plurals.table_item_count, table.items, table.items),
                    color = fg.copy(alpha = 0.85f),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Uses the same automation id pattern as the occupied money text, so a test can
                // read a tile's status text under one id in either state.
                Text(
                    text = freeText,
                    modifier = Modifier.automationId("tableStatus-${table.no}"),
                    color = palette.green,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Shows the empty-state message for a filter that hides every table. Only `Occupied` and `Free`
 * reach here in practice; any other value gets the free texts.
 */
@Composable
private fun EmptyFilter(filter: FloorFilter) {
    val palette = LocalLitePalette.current
    val occupied = filter == FloorFilter.Occupied
    val titleRes = if (occupied) R.string.tables_none_occupied else R.string.tables_none_free
    val helpRes = if (occupied) R.string.tables_none_occupied_help else R.string.tables_none_free_help
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 28.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(
            imageVector = Icons.Filled.TableRestaurant,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = palette.muted,
        )
        Text(
            text = stringResource(titleRes),
            color = palette.ink,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(helpRes),
            color = palette.muted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}
