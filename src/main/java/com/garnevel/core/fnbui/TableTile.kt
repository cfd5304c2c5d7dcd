/*
 * Draws one restaurant table as a fixed-size, clickable Compose tile whose colours, glyph and text
 * follow its state. A session status is first reduced to a TableTileState by tableTileState.
 * FnbTableTile then takes the palette, icon and overdue flag from the helpers here, and picks the
 * compact or wide layout from the width it is given. The table number gets a size band from
 * tableNumberSize and is then shrunk by FittedTableNumber until it fits. Timers go through
 * MinutesPill. The selection rings, hatch and dashed ring are painted in drawBehind blocks, so
 * none of them add layout size.
 */
package com.garnevel.core.fnbui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Chair
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.RamenDining
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnevel.core.model.TableSessionStatus

/**
 * A [TableTileState.Bill] tile's timer counts as overdue at this many minutes.
 */
const val BILL_OVERDUE_MINUTES = 10L

/**
 * A [TableTileState.Ordered] tile's timer counts as overdue at this many minutes.
 */
const val ORDERED_OVERDUE_MINUTES = 20L

// Tiles narrower than this use the compact layout.
val TableTileCompactBelow = 120.dp
/**
 * FnbTableTile sizes its outer Box to exactly one of these heights. Content that needs more height
 * is not given more room.
 */
val TableTileHeight = 104.dp
val TableTileCompactHeight = 92.dp

// Fixed colours for the overdue timer and the not-sent pill.
private val ErrorRed = Color(0xFFC22B2B)
/**
 * These two colours are not taken from the theme, so both pills look the same under the light and
 * the dark palette.
 */
private val WarningAmber = Color(0xFFB45309)

/** Maps a table session status to the tile state it is shown as. */
fun tableTileState(status: TableSessionStatus): TableTileState =
    when (status) {
        // Paid is shown as Free, so a paid table looks like an open one. This is an exhaustive
        // when expression with no else, so a status added to TableSessionStatus will not compile
        // until it is mapped here.
        TableSessionStatus.Available, TableSessionStatus.Paid -> TableTileState.Free
        TableSessionStatus.Reserved -> TableTileState.Reserved
        TableSessionStatus.Seated -> TableTileState.Seated
        TableSessionStatus.Ordered -> TableTileState.Ordered
        TableSessionStatus.Served -> TableTileState.Served
        TableSessionStatus.CheckRequested -> TableTileState.Bill
        TableSessionStatus.Cleaning -> TableTileState.Clearing
        TableSessionStatus.OutOfService -> TableTileState.Off
    }

/** Tile colours for [state]; a dark surface picks the dark set. */
@Composable
fun tableTilePalette(state: TableTileState): TableTilePalette {
    // Dark mode is judged from the theme surface's luminance, not from a system setting. For
    // example, a surface with luminance 0.2 picks the dark set, and one with 0.8 picks the light
    // set.
    val dark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    return if (dark) {
        when (state) {
            // Calls pass between four and seven arguments, so the later TableTilePalette
            // parameters must have defaults. That is how only some states get the extra
            // decorations that FnbTableTile draws when those fields are non-null.
            TableTileState.Free -> TableTilePalette(
                Color(0xFF181E29), Color(0xFFE9EDF4), Color(0xFF2A3243), Color(0xFFA5AFBF),
                null, Color(0xFF55607A),
            )
            TableTileState.Reserved -> TableTilePalette(
                Color(0xFF0F3A40), Color(0xFFD6F4F7), Color(0xFF6FD0DE), Color(0xFF0A2A30),
            )
            TableTileState.Seated -> TableTilePalette(
                Color(0xFF4A3B12), Color(0xFFFFE9A8), Color(0xFFFFE9A8), Color(0xFF4A3B12),
            )
            TableTileState.Ordered -> TableTilePalette(
                Color(0xFF1E2E4C), Color(0xFFDCE7FA), Color(0xFF8FB0EA), Color(0xFF0D1A33),
            )
            TableTileState.Served -> TableTilePalette(
                Color(0xFF133528), Color(0xFFCFF3E2), Color(0xFF5FCFA0), Color(0xFF0B2A1E),
            )
            TableTileState.Bill -> TableTilePalette(
                Color(0xFF3F2C0F), Color(0xFFFFE8C2), Color(0xFFF5B55A), Color(0xFF2A1A05),
                Color(0xFFF5B55A),
            )
            TableTileState.Clearing -> TableTilePalette(
                Color(0xFF2A3243), Color(0xFFC8D0DC), Color(0xFFA5AFBF), Color(0xFF10141C),
                Color(0xFF394255), null, Color(0xFF212837),
            )
            // Off tiles are also not clickable, because FnbTableTile sets enabled to false for
            // this state.
            TableTileState.Off -> TableTilePalette(
                Color(0xFF2F3747), Color(0xFFA5AFBF), Color.Transparent, Color(0xFFA5AFBF),
            )
        }
    } else {
        // The light branch mirrors the dark one state for state. A palette field set for a state
        // in one branch should usually be set in the other as well.
        when (state) {
            TableTileState.Free -> TableTilePalette(
                Color(0xFFFFFFFF), Color(0xFF141A24), Color(0xFFE5E9EF), Color(0xFF525D6E),
                null, Color(0xFFA8B0BC),
            )
            TableTileState.Reserved -> TableTilePalette(
                Color(0xFFDBF1F4), Color(0xFF0A4650), Color(0xFF0E7C8F), Color.White,
            )
            TableTileState.Seated -> TableTilePalette(
                Color(0xFFFFECB3), Color(0xFF4A3B12), Color(0xFF4A3B12), Color(0xFFFFECB3),
            )
            TableTileState.Ordered -> TableTilePalette(
                Color(0xFFDCE5F4), Color(0xFF13284D), Color(0xFF1F3F75), Color.White,
            )
            TableTileState.Served -> TableTilePalette(
                Color(0xFFD8F0E6), Color(0xFF0B4533), Color(0xFF12805C), Color.White,
            )
            TableTileState.Bill -> TableTilePalette(
                Color(0xFFF7DDB8), Color(0xFF5A2E0B), Color(0xFFB45309), Color.White,
                Color(0xFFB45309),
            )
            TableTileState.Clearing -> TableTilePalette(
                Color(0xFFE5E9EF), Color(0xFF333C4B), Color(0xFF525D6E), Color.White,
                Color(0xFFC7CDD6), null, Color(0xFFF8F9FB),
            )
            TableTileState.Off -> TableTilePalette(
                Color(0xFFD3D8E0), Color(0xFF525D6E), Color.Transparent, Color(0xFF525D6E),
            )
        }
    }
}

/** The state glyph shown in the tile's chip. */
fun tableTileIcon(state: TableTileState): ImageVector =
    when (state) {
        // The glyph is drawn with a null content description. The state reaches accessibility
        // through the tile's merged description instead.
        TableTileState.Free -> Icons.Outlined.Chair
        TableTileState.Reserved -> Icons.Outlined.EventAvailable
        TableTileState.Seated -> Icons.Outlined.Groups
        TableTileState.Ordered -> Icons.Outlined.LocalFireDepartment
        TableTileState.Served -> Icons.Outlined.RamenDining
        TableTileState.Bill -> Icons.AutoMirrored.Outlined.ReceiptLong
        TableTileState.Clearing -> Icons.Outlined.CleaningServices
        TableTileState.Off -> Icons.Outlined.Block
    }

/** Whether the elapsed [minutes] count as overdue for [state]. */
fun tableTileOverdue(state: TableTileState, minutes: Long?): Boolean {
    // A missing timer is never overdue. FnbTableTile also passes null for anything under one
    // minute.
    if (minutes == null) return false
    // Ordered uses an inclusive 20-minute limit: 20 gives true and 19 gives false.
    if (state == TableTileState.Ordered) return minutes >= ORDERED_OVERDUE_MINUTES
    // Bill uses the 10-minute limit. Every other state returns false however long the timer has
    // run.
    return state == TableTileState.Bill && minutes >= BILL_OVERDUE_MINUTES
}

/**
 * Renders one table: the table number, a state glyph, the state word and a
 * status line.
 * - [testTag] — identity, `table-<No>` by default.
 * - semantics contentDescription = table number + state + (notSent or [detail])
 *   + elapsed.
 */
@Composable
fun FnbTableTile(
    no: String,
    state: TableTileState,
    labels: TableTileLabels,
    detail: String,
    elapsedMinutes: Long?,
    unsent: Int,
    selected: Boolean,
    /**
     * The tile's width. Below [TableTileCompactBelow] the compact layout is
     * used; the height is fixed per variant.
     */
    tileWidth: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String = "table-$no",
    /** Optional slot shown after the state word. */
    badge: (@Composable () -> Unit)? = null,
) {
    val palette = tableTilePalette(state)
    // The comparison is strict, so a width of exactly 120 dp still gets the wide layout.
    val compact = tileWidth < TableTileCompactBelow
    val tileShape = RoundedCornerShape(16.dp)
    val primary = MaterialTheme.colorScheme.primary
    val surface = MaterialTheme.colorScheme.surface
    // Only clicks are disabled for Off. Drawing, selection and semantics still apply to it.
    val enabled = state != TableTileState.Off

    // Values below one, including zero and negatives, become null, which hides every timer pill
    // and the minutes text. For example, 0 becomes null and 3 stays 3.
    val elapsed = elapsedMinutes?.takeIf { it >= 1L }
    val overdue = tableTileOverdue(state, elapsed)
    val stateWord = labels.state(state)

    // Builds the spoken label in the same order as the visible rows. When unsent is above zero the
    // not-sent text replaces the detail, just as the wide tile's third row shows only one of them.
    // For example, unsent 2 and elapsed 7 give the number, the state word, the not-sent text and
    // the minutes text, joined with commas.
    val description = buildList {
        add(no)
        add(stateWord)
        if (unsent > 0) add(labels.notSent(unsent))
        else if (detail.isNotBlank()) add(detail)
        if (elapsed != null) add(labels.minutes(elapsed))
    }.joinToString(", ")

    // The outer Box is the only part with an explicit size. The selection rings and check badge
    // are attached here, outside the inner clipped Box, so the rounded clip does not cut them off.
    Box(
        modifier = modifier
            .size(tileWidth, if (compact) TableTileCompactHeight else TableTileHeight)
            // Selection ring drawn outside the tile: a surface-coloured ring
            // and a primary ring, one stroke each.
            .drawBehind {
                // Both rings extend beyond the tile's bounds through negative offsets. Nothing in
                // the layout reserves that space, so the spacing between tiles is what keeps the
                // rings off neighbouring tiles.
                if (selected) {
                    // The surface ring's centre line is 4.5 dp outside the edge. With a 3 dp
                    // stroke it covers the band from 3 to 6 dp out.
                    val base = 4.5.dp.toPx()
                    drawRoundRect(
                        color = surface,
                        topLeft = Offset(-base, -base),
                        size = Size(size.width + base * 2, size.height + base * 2),
                        cornerRadius = CornerRadius(20.dp.toPx()),
                        style = Stroke(width = 3.dp.toPx()),
                    )
                    // The primary ring's centre line is 5 dp out, so it covers 3.5 to 6.5 dp. It
                    // is drawn second, so it paints over most of the surface ring. Only a 0.5 dp
                    // band of surface colour stays visible against the tile, separating the
                    // primary ring from the tile's own colour.
                    val gap = 5.dp.toPx()
                    drawRoundRect(
                        color = primary,
                        topLeft = Offset(-gap, -gap),
                        size = Size(size.width + gap * 2, size.height + gap * 2),
                        cornerRadius = CornerRadius(21.dp.toPx()),
                        style = Stroke(width = 3.dp.toPx()),
                    )
                }
            },
    ) {
        // The modifier order matters here. The clip comes first, so the background, hatch and
        // click ripple all follow the 16 dp corners. Padding comes last, so it only insets the
        // content, not the decorations, click area or semantics bounds.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(tileShape)
                .background(palette.container)
                // Hatch and dashed ring are drawn under the content.
                .drawBehind {
                    // Each stripe runs at 45 degrees from the bottom edge to the top edge, offset
                    // by the tile height. The stroke is half the 10 dp step, which gives 5 dp of
                    // colour and 5 dp of gap.
                    palette.hatch?.let { hatch ->
                        val spacing = 10.dp.toPx()
                        // Diagonal stripes, clipped to the tile.
                        clipRect {
                            // Starting one tile-height to the left means the first stripe ends
                            // exactly at the top-left corner (0, 0). This leaves no unstriped
                            // triangle in that corner.
                            var x = -size.height
                            while (x < size.width) {
                                drawLine(
                                    color = hatch,
                                    start = Offset(x, size.height),
                                    end = Offset(x + size.height, 0f),
                                    strokeWidth = spacing / 2,
                                )
                                // The loop stops once a stripe would start past the right edge.
                                // Stripes whose start lies left of zero still reach into the tile
                                // from the bottom-left.
                                x += spacing
                            }
                        }
                    }
                    // The 15 dp corner radius is the 16 dp tile corner less the 1 dp inset of the
                    // stroke centre, so the 6 dp dashes and 4 dp gaps follow the clipped outline.
                    palette.dashed?.let { dashed ->
                        val width = 2.dp.toPx()
                        // Centred on the 2 dp edge so the stroke stays inside the tile.
                        drawRoundRect(
                            color = dashed,
                            topLeft = Offset(width / 2, width / 2),
                            size = Size(size.width - width, size.height - width),
                            cornerRadius = CornerRadius(15.dp.toPx()),
                            style = Stroke(
                                width = width,
                                pathEffect = PathEffect.dashPathEffect(
                                    floatArrayOf(6.dp.toPx(), 4.dp.toPx()),
                                ),
                            ),
                        )
                    }
                }
                .then(
                    palette.edge?.let { Modifier.border(2.dp, it, tileShape) } ?: Modifier,
                )
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                // The whole tile is one target carrying the full composite label.
                .semantics(mergeDescendants = true) {
                    // Because descendants are merged and the chip icon has no description of its
                    // own, this composite text is what accessibility services announce for the
                    // tile.
                    contentDescription = description
                    this.selected = selected
                }
                .fnbTestTag(testTag)
                .padding(start = 12.dp, top = 10.dp, end = 10.dp, bottom = 9.dp),
        ) {
            // The Column fills the padded tile. The weighted Spacer between the rows pushes the
            // state row, and the wide tile's third row, down to the bottom edge.
            Column(modifier = Modifier.fillMaxSize()) {
                // Row 1 — the number takes the remaining width and fits it to
                // one line; the glyph chip sits on its right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weight gives the number all the width the chip leaves over. The end
                    // padding sits inside that modifier, so FittedTableNumber measures against the
                    // width minus 4 dp.
                    FittedTableNumber(
                        no = no,
                        color = palette.content,
                        maxSize = tableNumberSize(no, compact),
                        modifier = Modifier.weight(1f).padding(end = 4.dp),
                    )
                    Box(
                        modifier = Modifier
                            .size(if (compact) 24.dp else 30.dp)
                            .background(
                                palette.chip,
                                RoundedCornerShape(if (compact) 7.dp else 9.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // This test tag includes the state name, so a test can check both the
                        // table and its current state on the glyph.
                        Icon(
                            imageVector = tableTileIcon(state),
                            contentDescription = null,
                            modifier = Modifier
                                .size(if (compact) 15.dp else 18.dp)
                                .fnbTestTag("tableState-$no-${state.name}"),
                            tint = palette.onChip,
                        )
                    }
                }
                // The Spacer absorbs whatever height is left. A change to the fixed tile heights
                // therefore only moves the bottom rows, not the number row.
                Spacer(Modifier.weight(1f))
                // Row 2 — state word, optional badge and, on the compact tile,
                // a single pill.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight lets the state word take the free width and ellipsize, while the
                    // badge and pill keep their natural width at the row's end.
                    Text(
                        text = stateWord,
                        modifier = Modifier.weight(1f),
                        color = palette.content,
                        fontSize = if (compact) 11.sp else 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The badge gets 4 dp of horizontal padding and is placed after the state
                    // word, before any compact pill.
                    if (badge != null) {
                        Box(
                            modifier = Modifier.padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 0.dp),
                            contentAlignment = Alignment.TopStart,
                        ) { badge() }
                    }
                    // The compact tile shows only one pill: the not-sent count
                    // outranks the timer.
                    if (compact && unsent > 0) {
                        // The compact pill shows only the bare count, without the labels text.
                        // That text still reaches accessibility through the description built
                        // above.
                        Text(
                            text = unsent.toString(),
                            modifier = Modifier
                                .background(WarningAmber, RoundedCornerShape(6.dp))
                                .padding(horizontal = 6.dp, vertical = 1.dp)
                                .fnbTestTag("tableNotSent-$no"),
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                        )
                    } else if (compact && elapsed != null) {
                        // The compact timer pill appears only when there are no unsent items. A
                        // tile with both shows just the amber count.
                        MinutesPill(minutes = elapsed, overdue = overdue, ink = palette.content)
                    }
                }
                // Row 3 — only on the wide tile: not-sent pill or detail line,
                // plus the timer.
                if (!compact) {
                    // The fixed 20 dp height keeps the wide tile's bottom row the same height
                    // whether it holds a pill, a detail line or nothing.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(20.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // At most one of the not-sent pill and the detail line renders.
                        Box(modifier = Modifier.weight(1f)) {
                            // The wide tile uses the full not-sent text from labels and ellipsizes
                            // it to the weighted width, so the timer keeps its space on the right.
                            if (unsent > 0) {
                                Text(
                                    text = labels.notSent(unsent),
                                    modifier = Modifier
                                        .background(WarningAmber, RoundedCornerShape(6.dp))
                                        .padding(horizontal = 6.dp, vertical = 1.dp)
                                        .fnbTestTag("tableNotSent-$no"),
                                    color = Color.White,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            } else if (detail.isNotBlank()) {
                                // The tnum font feature asks for tabular figures, so digits in the
                                // detail keep a fixed width as they change.
                                Text(
                                    text = detail,
                                    modifier = Modifier.fnbTestTag("tableDetail-$no"),
                                    color = palette.content,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.labelMedium.copy(
                                        fontFeatureSettings = "tnum",
                                    ),
                                )
                            }
                        }
                        // Unlike the compact layout, the wide tile shows the timer next to the
                        // not-sent pill or the detail, not instead of it.
                        if (elapsed != null) {
                            MinutesPill(
                                minutes = elapsed,
                                overdue = overdue,
                                ink = palette.content,
                            )
                        }
                    }
                }
            }
        }

        // Selected check badge, overlapping the top-end corner.
        if (selected) {
            // The badge is a 24 dp surface-coloured circle with a 20 dp primary disc inside, left
            // by the 2 dp padding, which gives it a 2 dp surface ring. The 9 dp offset right and
            // up makes it straddle the tile's top-end corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(9.dp, (-9).dp)
                    .size(24.dp)
                    .background(surface, CircleShape)
                    .padding(2.dp)
                    .background(primary, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}

/**
 * Elapsed-time pill: a clock glyph and the short elapsed text. Overdue turns
 * it [ErrorRed] with white ink; otherwise it is a light wash of the tile's ink.
 */
@Composable
private fun MinutesPill(minutes: Long, overdue: Boolean, ink: Color) {
    // The order of the background call before the padding call makes the wash cover the padded
    // area. In the normal case the tile's own ink at 10% alpha gives a pill tinted to match each
    // state's palette.
    Row(
        modifier = Modifier
            .background(
                if (overdue) ErrorRed else ink.copy(alpha = 0.1f),
                RoundedCornerShape(6.dp),
            )
            .padding(horizontal = 5.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Schedule,
            contentDescription = null,
            modifier = Modifier.size(11.dp),
            tint = if (overdue) Color.White else ink,
        )
        // The text also uses tabular figures, so the pill's width does not jitter as the minutes
        // count up.
        Text(
            text = elapsedShort(minutes),
            color = if (overdue) Color.White else ink,
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
        )
    }
}

/** Largest table-number font size, banded by the number's length. */
fun tableNumberSize(no: String, compact: Boolean): TextUnit =
    when {
        // The bands are one to three characters, four, five to six, and seven or more, with the
        // compact size always smaller. For example, "12" gives 30 sp on a wide tile and "12345"
        // gives 21 sp. An empty number falls into the first band.
        no.length <= 3 -> if (compact) 24.sp else 30.sp
        no.length == 4 -> if (compact) 21.sp else 26.sp
        no.length <= 6 -> if (compact) 17.sp else 21.sp
        else -> if (compact) 14.sp else 17.sp
    }

/**
 * Shrinks the table number 1 sp at a time, starting at [maxSize] and not going
 * below 12 sp, until it fits the available width on one line.
 */
@Composable
private fun FittedTableNumber(
    no: String,
    color: Color,
    maxSize: TextUnit,
    modifier: Modifier,
) {
    // The measurer and base style are read once per composition. The actual fitting happens inside
    // BoxWithConstraints, where the available width is known.
    val measurer = rememberTextMeasurer()
    val base = LocalTextStyle.current
    BoxWithConstraints(modifier) {
        // The fitted size is cached and recomputed only when the text, the starting size, the
        // available width or the base style changes. This avoids measuring again on every
        // recomposition.
        val fitted = remember(no, maxSize, constraints.maxWidth, base) {
            var size = maxSize.value
            // The loop never measures at 12 sp. If the size steps down to 12, it is used even if
            // the number still overflows, and the Text's ellipsis then cuts it. A maxSize of 12 or
            // less is used as is.
            while (size > 12f) {
                // The measuring style matches the Text below in font size, weight and line height.
                // Otherwise a size judged to fit could still overflow when drawn.
                val measured = measurer.measure(
                    text = no,
                    style =
                        base.copy(
                            fontSize = size.sp,
                            fontWeight = FontWeight.ExtraBold,
                            lineHeight = (size + 2f).sp,
                        ),
                    maxLines = 1,
                    softWrap = false,
                )
                // Widths are compared in pixels with 2 px of slack. For example, with 100 px
                // available, a 97 px measurement fits and stops the loop, while 99 px steps the
                // size down by 1 sp.
                if (measured.size.width + 2 <= constraints.maxWidth) break
                size -= 1f
            }
            size.sp
        }
        // Ellipsis only takes effect in the 12 sp floor case, because every larger size chosen has
        // already been measured to fit.
        Text(
            text = no,
            color = color,
            fontSize = fitted,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            lineHeight = (fitted.value + 2f).sp,
        )
    }
}
