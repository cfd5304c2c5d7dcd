/*
 * Decides how the Tables rail draws and filters the floor plan's table tiles, and lays them out.
 * TablesRail flattens every zone's tiles once to count each filter pill, then shows each zone's
 * tiles that pass the filter in a grid sized by railGrid. Each tile goes through RailTableTile,
 * which derives its tile state and detail line and hands them to FnbTableTile. The filter choice
 * is the one piece of state here: it is kept with rememberSaveable and drives both the pill
 * highlight and which tiles each zone shows. floorTileColours and floorTileStatusIcon map a raw
 * session status to tile colours and an icon.
 */
package com.garnevel.core.fnbui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.designsystem.components.LocalCurrencySymbol
import com.garnevel.core.designsystem.components.LocalMoneyDecimalPlaces
import com.garnevel.core.designsystem.components.NumberFormats
import com.garnevel.core.designsystem.theme.inkSurfaceVariant
import com.garnevel.core.designsystem.theme.mintContainer
import com.garnevel.core.designsystem.theme.mistGrey
import com.garnevel.core.designsystem.theme.slateGrey
import com.garnevel.core.model.TableSessionStatus

import java.math.BigDecimal
import java.util.UUID

import kotlin.math.floor

/**
 * Optional override for the free/settled tile colours; `null` keeps the theme
 * default.
 */
internal val LocalFreeTableColours = staticCompositionLocalOf<FloorTileColours?> { null }

/** `true` when the active MaterialTheme surface is dark. */
@Composable
private fun isDarkScheme(): Boolean = MaterialTheme.colorScheme.surface.luminance() < 0.5f

/**
 * Tile colours for a floor [status]: free and settled tables keep the
 * [LocalFreeTableColours] override or the theme's rest colours; busy statuses
 * get a fixed fill and dot, with a separate palette for dark schemes.
 */
@Composable
internal fun floorTileColours(status: TableSessionStatus): FloorTileColours {
    // The luminance test runs once up front because it picks both the rest colours and which busy
    // palette applies.
    val dark = isDarkScheme()
    // Free/settled tables use the host override, else the theme's rest colours.
    var colours = LocalFreeTableColours.current
        ?: if (dark) {
            FloorTileColours(inkSurfaceVariant, mistGrey)
        } else {
            FloorTileColours(mintContainer, slateGrey)
        }
    // In the busy palettes the two schemes swap roles: dark uses a deep fill with a light dot,
    // light uses a pale fill with a dark dot. For seated, check-requested and reserved, the light
    // dot is the same colour as the dark fill.
    if (dark) {
        when (status) {
            // Only these two statuses keep a host's LocalFreeTableColours override; every busy
            // status below replaces it, even when an override is set.
            TableSessionStatus.Available, TableSessionStatus.Paid -> {} // settled = free again
            TableSessionStatus.Seated -> colours =
                FloorTileColours(Color(0xFF4A3B12), Color(0xFFFFE9A8))
            TableSessionStatus.Ordered, TableSessionStatus.Served -> colours =
                FloorTileColours(Color(0xFF123C52), Color(0xFFA6D9F0))
            TableSessionStatus.CheckRequested -> colours =
                FloorTileColours(Color(0xFF4C2429), Color(0xFFF7C3C7))
            TableSessionStatus.Reserved -> colours =
                FloorTileColours(Color(0xFF1E3557), Color(0xFFBBD3F5))
            TableSessionStatus.Cleaning, TableSessionStatus.OutOfService ->
                colours = FloorTileColours(Color(0xFF2C3330), Color(0xFFC3CCC7))
        }
    } else {
        when (status) {
            TableSessionStatus.Available, TableSessionStatus.Paid -> {} // settled = free again
            TableSessionStatus.Seated ->
                colours = FloorTileColours(Color(0xFFFFECB3), Color(0xFF4A3B12))
            TableSessionStatus.Ordered, TableSessionStatus.Served ->
                colours = FloorTileColours(Color(0xFFAFD9EF), Color(0xFF0B4A6F))
            TableSessionStatus.CheckRequested ->
                colours = FloorTileColours(Color(0xFFF8D7DA), Color(0xFF4C2429))
            TableSessionStatus.Reserved ->
                colours = FloorTileColours(Color(0xFFCFE2FF), Color(0xFF1E3557))
            TableSessionStatus.Cleaning, TableSessionStatus.OutOfService ->
                colours = FloorTileColours(Color(0xFFE2E3E5), Color(0xFF3A403D))
        }
    }
    // For Available and Paid this is still the override or rest pair chosen above, because no
    // branch reassigned it.
    return colours
}

/** The tile fill for [status]; see [floorTileColours]. */
@Composable
internal fun floorTileColour(status: TableSessionStatus): Color = floorTileColours(status).container

/**
 * Status icon for busy tables: seated and ordered/served tables get one; every
 * other status returns null.
 */
internal fun floorTileStatusIcon(status: TableSessionStatus): ImageVector? = when (status) {
    // This function is not @Composable, unlike the colour helpers, so it can be called outside
    // composition.
    TableSessionStatus.Available, TableSessionStatus.Paid -> null
    TableSessionStatus.Seated -> Icons.Filled.Groups
    TableSessionStatus.Ordered, TableSessionStatus.Served -> Icons.Filled.Restaurant
    // These statuses are listed instead of using else. Because this is a when expression, a new
    // TableSessionStatus will not compile until it is placed in a branch here.
    TableSessionStatus.CheckRequested,
    TableSessionStatus.Reserved,
    TableSessionStatus.Cleaning,
    TableSessionStatus.OutOfService -> null
}

/**
 * Bill counts as in use, so a table waiting on its check is matched by both the InUse and Bill
 * filters. Reserved, Clearing and Off are in no filtered group, so only All shows them.
 */
private val IN_USE_STATES = setOf(
    TableTileState.Seated,
    TableTileState.Ordered,
    TableTileState.Served,
    TableTileState.Bill,
)

/**
 * Does [filter] accept [tile]? [RailFilter.All] accepts everything; the other
 * filters match the tile's [TableTileState].
 */
internal fun railFilterAccepts(filter: RailFilter, tile: FloorTile): Boolean {
    // The tile state comes from the same tableTileState call RailTableTile uses, so a tile's
    // filter bucket always agrees with how it is drawn.
    val state = tableTileState(tile.status)
    return when (filter) {
        RailFilter.All -> true
        RailFilter.Free -> state == TableTileState.Free
        // For example, 10 tiles with 4 free, 3 seated, 2 at bill and 1 reserved give pill counts
        // of All 10, Free 4, InUse 5 and Bill 2. The counts overlap, so they are not meant to add
        // up to All.
        RailFilter.InUse -> state in IN_USE_STATES
        RailFilter.Bill -> state == TableTileState.Bill
    }
}

/**
 * The Tables rail: a status-filter row, an optional walk-in tile and the tables
 * of each floor zone as tappable tiles, with an optional sync button in the
 * header.
 */
@Composable
fun TablesRail(
    zones: List<FloorZone>,
    labels: TablesRailLabels,
    selectedTableId: UUID?,
    tableTotals: Map<UUID, BigDecimal>,
    elapsedFor: (UUID) -> Long?,
    walkInSupported: Boolean,
    walkInCount: Int,
    walkInActive: Boolean,
    loading: Boolean,
    onTableSelected: (FloorTile) -> Unit,
    onWalkIn: () -> Unit,
    onSync: () -> Unit,
    modifier: Modifier = Modifier,
    showSync: Boolean = true,
    unsentFor: (UUID) -> Int = { 0 },
) {
    // Selected status filter, kept across configuration changes.
    val filter = rememberSaveable { mutableStateOf(RailFilter.All) }
    // Everything sits on one surface, so the loading spinner and the loaded content fill the same
    // pane.
    Surface(
        modifier,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        // While loading, the header, filters, sync button and walk-in tile are all left out, so
        // none of them can be tapped until loading ends.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 10.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The tiles are flattened once per recomposition. The pill counts use this full
                // list, so they do not change when a filter is picked.
                val allTiles = zones.flatMap { it.tiles }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(labels.heading, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                    // The modifier order matters: clickable sits after size(28.dp) and before
                    // padding(4.dp). The whole 28dp box is the tap target while the icon is drawn
                    // inside the padding.
                    if (showSync) {
                        Icon(
                            Icons.Filled.Refresh,
                            labels.sync,
                            Modifier
                                .size(28.dp)
                                .clickable(onClick = onSync)
                                .padding(4.dp)
                                .fnbTestTag("btnRailSync"),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // The pills are hidden when no zone has tiles, but the saved filter keeps its
                // value. It applies again as soon as tiles appear.
                if (allTiles.isNotEmpty()) {
                    // Wraps onto a second line on narrow panes.
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // One pill is shown for each RailFilter entry, in enum order. Tapping a
                        // pill writes the saveable state, which recomposes both the highlight and
                        // the zone lists.
                        for (f in RailFilter.entries) {
                            FilterPill(
                                text = labels.filter(f),
                                count = allTiles.count { t -> railFilterAccepts(f, t) },
                                on = filter.value == f,
                                tag = "railFilter-${f.name}",
                                onClick = { filter.value = f },
                            )
                        }
                    }
                }
                // The walk-in tile is placed after the filters and is not affected by them.
                if (walkInSupported) {
                    WalkInTile(labels.walkIn, walkInCount, walkInActive, onWalkIn)
                }
                // The empty text appears only when there are no zones at all. If there are zones
                // but the filter hides every tile, the area below stays blank with no message.
                if (zones.isEmpty()) {
                    Text(
                        labels.empty,
                        Modifier.fnbTestTag("railEmpty"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // Join-group ordinals across every zone, so badge colours agree between zones.
                    val joinOrdinals = joinGroupOrdinals(zones)
                    for (zone in zones) {
                        // A zone is skipped entirely, header included, when the current filter
                        // leaves none of its tiles.
                        val visible = zone.tiles.filter { t -> railFilterAccepts(filter.value, t) }
                        if (visible.isEmpty()) continue
                        // The occupancy is counted over all of the zone's tiles, not only the
                        // visible ones, so the "in use" header stays the same whichever filter is
                        // picked.
                        val occupied = zone.tiles.count { it.isActive }
                        Row(
                            Modifier.fillMaxWidth().padding(top = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                zone.name,
                                Modifier.fnbTestTag("railZone-${zone.name}"),
                                fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                labels.inUse(occupied, zone.tiles.size),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        // Column count follows pane width; tile size fills the pane evenly,
                        // floored to whole dp so a row never ends up wider than the pane.
                        BoxWithConstraints(Modifier.fillMaxWidth()) {
                            // Each zone measures its own width. All zones fill the same column, so
                            // they all get the same column count and tile size.
                            val grid = railGrid(maxWidth)
                            // maxItemsInEachRow makes each row break at exactly grid.columns
                            // tiles, and railGrid's floored size keeps that many tiles within the
                            // width.
                            FlowRow(
                                Modifier.fillMaxWidth().padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(RailTileGap),
                                verticalArrangement = Arrangement.spacedBy(RailTileGap),
                                maxItemsInEachRow = grid.columns,
                            ) {
                                for (tile in visible) {
                                    // A table is never shown as selected while the walk-in is
                                    // active, so the walk-in tile and a table are not highlighted
                                    // together. total and joinOrdinal are null when the table has
                                    // no entry in tableTotals or joinOrdinals.
                                    RailTableTile(
                                        tile,
                                        grid.tileSize,
                                        labels,
                                        selected = tile.table.diningTableId == selectedTableId && !walkInActive,
                                        total = tableTotals[tile.table.diningTableId],
                                        unsent = unsentFor(tile.table.diningTableId),
                                        elapsedMinutes = elapsedFor(tile.table.diningTableId),
                                        joinOrdinal = tile.session?.tableGroupId?.let(joinOrdinals::get),
                                        onClick = { onTableSelected(tile) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One filter pill: a [text] label and a live [count]. Selected = filled
 * [MaterialTheme.colorScheme.primary]; unselected = a muted outlined chip.
 */
@Composable
private fun FilterPill(text: String, count: Int, on: Boolean, tag: String, onClick: () -> Unit) {
    // The value named primary holds the whole colour scheme, and both colour choices below read
    // from it.
    val primary = MaterialTheme.colorScheme
    val bg = if (on) primary.primary else primary.surface
    val fg = if (on) primary.onPrimary else primary.onSurface
    // With a 36dp height and an 18dp corner radius, the ends are fully round. The clip comes
    // before the background so the fill takes that shape. When selected, the border matches the
    // fill and disappears into it. The Tab role and the selected semantics let accessibility
    // services announce which filter is active.
    Row(
        Modifier
            .height(36.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(bg)
            .border(1.dp, if (on) primary.primary else primary.outlineVariant, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick, role = Role.Tab)
            .semantics(mergeDescendants = false) { selected = on }
            .padding(horizontal = 10.dp)
            .fnbTestTag(tag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Both texts are limited to one line, so a long label widens the pill and the FlowRow
        // wraps it instead of growing its height.
        Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        Text(count.toString(), color = fg, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}

/**
 * The ordinal picks the colour with a modulo, so it wraps: ordinal 7 gives 7 mod 6 = 1, the purple
 * entry. Kotlin's Int.mod takes the sign of the divisor, so a negative ordinal such as -1 still
 * lands in range, at index 5. Groups six apart share a colour.
 */
@Composable
private fun JoinBadge(ordinal: Int, tableNo: String, joinedGroup: (String) -> String) {
    val label = joinGroupLabel(ordinal)
    val tone = JOIN_GROUP_COLOURS[ordinal.mod(JOIN_GROUP_COLOURS.size)]
    Surface(
        Modifier.fnbTestTag("tableJoined-$tableNo"),
        shape = RoundedCornerShape(6.dp),
        color = tone,
        contentColor = Color.White,
    ) {
        Row(
            Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The link icon's content description is built from the same label shown beside it.
            Icon(Icons.Filled.Link, joinedGroup(label), Modifier.size(11.dp))
            Text(
                label,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/** Join-group badge colours, indexed by group ordinal. */
private val JOIN_GROUP_COLOURS = listOf(
    Color(0xFF1D4ED8), // blue
    Color(0xFF9333EA), // purple
    Color(0xFFC2410C), // orange
    Color(0xFF0F766E), // teal
    Color(0xFFBE123C), // rose
    Color(0xFF4D7C0F), // green
)

/**
 * The rail's walk-in affordance; [activeCount] is shown as a badge when above
 * zero.
 */
@Composable
private fun WalkInTile(label: String, activeCount: Int, active: Boolean, onClick: () -> Unit) {
    // Only the active flag changes the colours; the count badge below does not depend on it.
    val containerColour = if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    val contentColour = if (active) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable(onClick = onClick)
            .fnbTestTag("btnRailWalkIn"),
        shape = RoundedCornerShape(10.dp),
        color = containerColour,
        contentColor = contentColour,
    ) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon has no content description; the label text carries the meaning.
            Icon(Icons.Filled.ShoppingBag, null, Modifier.size(20.dp))
            // The weight pushes the count badge to the far end, and a long label is cut off with
            // an ellipsis instead of moving the badge.
            Text(
                label,
                Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
            // A count of zero or less shows no badge. A positive count is shown whether or not the
            // walk-in is active.
            if (activeCount > 0) {
                Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary) {
                    Text(
                        activeCount.toString(),
                        Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

/** Spacing between wrapped rail tiles. */
internal val RailTileGap = 12.dp

/** Minimum tile pitch (tile plus gap) used to derive the rail's column count. */
internal val RailTileMinPitch = 132.dp

/**
 * The column count + uniform tile size for a rail pane of [available] width.
 * The size fills the row and is floored to a whole dp so the resolved row is
 * never wider than its pane.
 */
internal fun railGrid(available: Dp): RailGrid {
    // The gap is added to the width first because n tiles need only n-1 gaps. For example, at
    // 400dp: (400 + 12) / 132 = 3.12, which truncates to 3 columns. At 100dp the result truncates
    // to 0 and is raised to 1.
    val columns = (((available + RailTileGap) / RailTileMinPitch).toInt()).coerceAtLeast(1)
    // At 400dp with 3 columns: (400 - 2 × 12) / 3 = 125.33dp. Flooring gives 125dp, so a full row
    // is 3 × 125 + 2 × 12 = 399dp, within the 400dp pane.
    val size = (available - RailTileGap * (columns - 1)) / columns
    return RailGrid(columns, floor(size.value).dp)
}

/**
 * A rail table tile: [FnbTableTile] with the table's spend or covers line, the
 * unsent-item count, the elapsed time and the join badge.
 */
@Composable
private fun RailTableTile(
    tile: FloorTile,
    tileWidth: Dp,
    labels: TablesRailLabels,
    selected: Boolean,
    total: BigDecimal?,
    unsent: Int,
    elapsedMinutes: Long?,
    joinOrdinal: Int?,
    onClick: () -> Unit,
) {
    // The tile state and covers are worked out once and reused for both the detail line and the
    // tile itself.
    val state = tableTileState(tile.status)
    val covers = tileCovers(tile)
    // Zero or negative spend shows no line.
    val money = total?.takeIf { it.signum() > 0 }?.let { moneyLabel(it) }
    // Free tiles show capacity in the spend slot.
    val spend = when (state) {
        // A free table with no seating value shows an empty detail line.
        TableTileState.Free -> tile.table.seating?.let(labels.seats).orEmpty()
        // Spend comes first here. For example, an ordered table with a zero total and 4 covers
        // shows labels.covers(4). If there is neither spend nor covers, the line is empty.
        TableTileState.Ordered, TableTileState.Served, TableTileState.Bill ->
            (money ?: covers?.let(labels.covers)).orEmpty()
        // Seated and reserved tables show covers ahead of spend.
        TableTileState.Seated, TableTileState.Reserved ->
            (covers?.let(labels.covers) ?: money).orEmpty()
        TableTileState.Clearing, TableTileState.Off -> ""
    }
    // The badge needs both a group ordinal and tileIsJoined, so a session with a group id that
    // does not count as joined shows no badge.
    val groupOrdinal = joinOrdinal?.takeIf { tileIsJoined(tile) }
    // The elapsed time is passed on only for active tiles, so a value from elapsedFor is dropped
    // for a table that is not active.
    FnbTableTile(
        no = tile.table.no,
        state = state,
        labels = labels.tile,
        detail = spend,
        elapsedMinutes = elapsedMinutes.takeIf { tile.isActive },
        unsent = unsent,
        selected = selected,
        tileWidth = tileWidth,
        onClick = onClick,
        // Group badge for joined tables.
        badge = groupOrdinal?.let { ordinal ->
            { JoinBadge(ordinal, tile.table.no, labels.joinedGroup) }
        },
    )
}

/** Formats [amount] with the current currency symbol and money decimal places. */
@Composable
fun moneyLabel(amount: BigDecimal): String = LocalCurrencySymbol.current +
    NumberFormats.money(amount, LocalMoneyDecimalPlaces.current)
