package com.garnevel.core.fnbui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.garnevel.core.model.DiningTable

import java.util.UUID

/**
 * A destination is usable only when it is not the party's own table, not held
 * by a different seated group [occupiedIds], and in a movable state (Free or
 * Reserved).
 */
fun moveTargetAllowed(
    tile: FloorTile,
    fromTableId: UUID,
    occupiedIds: Set<UUID>,
): Boolean {
    // The own table and tables held by another seated group are blocked even when their status is
    // Free.
    if (tile.table.diningTableId == fromTableId || tile.table.diningTableId in occupiedIds) {
        return false
    }
    // Only Free and Reserved tables can take the party; Seated, Off and any other state are
    // refused.
    return when (tableTileState(tile.status)) {
        TableTileState.Free, TableTileState.Reserved -> true
        else -> false
    }
}

/**
 * The "move table" destination picker: per-zone [FlowRow] sections of
 * [MoveTarget] tiles (Takeaway excluded, the party's own table hidden) in a
 * height-capped scrolling body, a warning when a Reserved table is picked, an
 * explainer, and a Cancel | Confirm footer.
 *
 * [occupiedIds] holds the table ids a different seated group occupies.
 * [MoveTableLabels] carries all translated text. Confirm calls [onMove] with the
 * picked table; dismissal is ignored while [busy].
 */
@Composable
fun MoveTableDialog(
    zones: List<FloorZone>,
    fromTableId: UUID,
    fromTableNo: String,
    summary: String,
    labels: MoveTableLabels,
    busy: Boolean,
    onMove: (DiningTable) -> Unit,
    onDismiss: () -> Unit,
    occupiedIds: Set<UUID> = emptySet(),
) {
    // This holds the picked tile itself, not just its id. Its copy in the current zones decides
    // whether the Reserved warning shows.
    var selected by remember { mutableStateOf<FloorTile?>(null) }
    // Takeaway is never a move destination.
    val zones = zones.filter { it.name != "Takeaway" }
    // The picked table as it stands in the current zones, or null once it is gone or no longer allowed.
    val current = selected?.let { s -> zones.flatMap { it.tiles }.firstOrNull { it.table.diningTableId == s.table.diningTableId } }
        ?.takeIf { moveTargetAllowed(it, fromTableId, occupiedIds) }
    // Outside taps and back presses are ignored while busy. Keying remember on busy and onDismiss
    // rebuilds the lambda when either changes, so the guard never reads a stale busy flag.
    val dismiss: () -> Unit = remember(busy, onDismiss) { { if (!busy) onDismiss() } }

    // Platform default width is turned off so the Surface's own sizing applies: 90% of the window,
    // capped at 720dp. For example, a 1000dp window gives 720dp and a 600dp window gives 540dp.
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth(0.90f)
                .fnbTestTag("moveTableDialog"),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column {
                // ── head: title + party summary ──
                Column(
                    modifier = Modifier.padding(start = 28.dp, top = 24.dp, end = 28.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = labels.title(fromTableNo),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // A blank summary drops the second line instead of leaving an empty gap.
                    if (summary.isNotBlank()) {
                        Text(
                            text = summary,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                HorizontalDivider()

                // ── body: per-zone target sections, height-capped and scrollable ──
                Column(
                    modifier = Modifier
                        .heightIn(max = 460.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 28.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Each zone gets an upper-cased caption above its tiles.
                    for (zone in zones) {
                        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(
                                text = zone.name.uppercase(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 1.2.sp,
                            )
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // The party's own table is hidden rather than drawn as blocked. A
                                // zone whose only table is the own table still shows its header
                                // above an empty row.
                                for (tile in zone.tiles.filter { it.table.diningTableId != fromTableId }) {
                                    // Picked is matched by table id, not by tile identity, so the
                                    // highlight survives when zones are rebuilt with new tile
                                    // objects. An occupied tile shows the Seated icon whatever its
                                    // status.
                                    MoveTarget(
                                        tile = tile,
                                        allowed = moveTargetAllowed(tile, fromTableId, occupiedIds),
                                        busyHere = tile.table.diningTableId in occupiedIds,
                                        picked = selected?.table?.diningTableId == tile.table.diningTableId,
                                        labels = labels,
                                        onPick = { selected = tile },
                                    )
                                }
                            }
                        }
                    }
                    // A local copy of the current pick lets the null check smart-cast pick.
                    val pick = current
                    // A Reserved table can still be picked. The warning only calls out the booking
                    // on it.
                    if (pick != null && tableTileState(pick.status) == TableTileState.Reserved) {
                        Notice(
                            icon = Icons.Outlined.WarningAmber,
                            text = labels.reservedWarning(pick.table.no),
                            container = Color(0xFFFFF4E3),
                            ink = Color(0xFF5A2E0B),
                            tag = "moveReservedWarning",
                        )
                    }
                    // The explainer is always shown and uses "-" as the destination until a table
                    // is picked.
                    Notice(
                        icon = Icons.Outlined.Info,
                        text = labels.explainer(fromTableNo, selected?.table?.no ?: "-"),
                        container = MaterialTheme.colorScheme.surfaceVariant,
                        ink = MaterialTheme.colorScheme.onSurfaceVariant,
                        tag = "moveExplainer",
                    )
                }

                HorizontalDivider()

                // ── footer: Cancel | Confirm ──
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 28.dp, top = 16.dp, end = 28.dp, bottom = 24.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel calls onDismiss directly but is disabled while busy, which gives the
                    // same guard as the dismiss lambda.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.heightIn(min = 56.dp).fnbTestTag("btnMoveCancel"),
                        enabled = !busy,
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text(text = labels.cancel, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    }
                    // Confirm is enabled only with a pick and when not busy. It hands onMove the
                    // picked tile's table.
                    Button(
                        onClick = { current?.let { onMove(it.table) } },
                        modifier = Modifier.heightIn(min = 56.dp).widthIn(min = 240.dp).fnbTestTag("btnMoveConfirm"),
                        enabled = current != null && !busy,
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        // While busy a spinner replaces the label. The 240dp minimum width keeps
                        // the button from shrinking.
                        if (busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Text(
                                text = selected?.let { labels.confirm(it.table.no) } ?: labels.pickPrompt,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.ExtraBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One destination tile. Background, border and content colours follow the
 * [tableTilePalette] of the tile's state; a picked tile gets a thick primary
 * ring and a blocked one faint colours. The title is the table no plus a small
 * status icon, with the availability word beneath; a blocked tile reads
 * out-of-service when Off, otherwise in-use.
 */
@Composable
private fun MoveTarget(
    tile: FloorTile,
    allowed: Boolean,
    busyHere: Boolean,
    picked: Boolean,
    labels: MoveTableLabels,
    onPick: () -> Unit,
) {
    val state = tableTileState(tile.status)
    val palette = tableTilePalette(state)
    val onColor = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(16.dp)
    // Shown beneath the number and read in the content description.
    val availability =
        if (allowed) labels.state(state) else if (state == TableTileState.Off) labels.outOfService else labels.inUse

    // Picked is tested first, so a picked tile uses the primary container even if its allowed flag
    // later changes.
    val bg = when {
        picked -> onColor.primaryContainer
        allowed -> palette.container
        else -> onColor.surfaceVariant.copy(alpha = 0.5f)
    }
    // The ink follows the same order as the background so text contrast matches the fill.
    val ink = when {
        picked -> onColor.onPrimaryContainer
        allowed -> palette.content
        else -> onColor.onSurfaceVariant.copy(alpha = 0.6f)
    }
    // Picked wears the primary ring; an allowed Reserved tile its chip colour;
    // other allowed tiles the palette's dashed colour or the outline; a blocked
    // tile a faint outline.
    val border = when {
        // The primary ring wins over every other border colour.
        picked -> onColor.primary
        allowed && state == TableTileState.Reserved -> palette.chip
        // Palettes without a dashed colour fall back to the theme outline.
        allowed -> palette.dashed ?: onColor.outline
        else -> onColor.outlineVariant
    }
    // Border width tells the three cases apart even without colour: 3dp picked, 2dp allowed, 1dp
    // blocked.
    val width = if (picked) 3.dp else if (allowed) 2.dp else 1.dp

    // Clicks are enabled only for allowed tiles, so a blocked tile can never become the picked one
    // by tapping.
    Column(
        modifier = Modifier
            .width(112.dp)
            .heightIn(min = 76.dp)
            .clip(shape)
            .background(bg)
            .border(width = width, color = border, shape = shape)
            .clickable(enabled = allowed, role = Role.RadioButton, onClick = onPick)
            .semantics(mergeDescendants = true) {
                // Merging descendants folds the number and availability texts into this one
                // description. The icon adds nothing because its contentDescription is null.
                contentDescription = "${tile.table.no}, $availability"
                // This sets the semantics `selected` property, not the dialog's picked-tile state,
                // so accessibility reads the tile as a selected radio option.
                selected = picked
            }
            .fnbTestTag("moveTarget-${tile.table.no}")
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Table no takes the remaining width; the status icon follows it.
            Text(
                text = tile.table.no,
                modifier = Modifier.weight(1f),
                color = ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The icon is decorative; the state is already spoken through the merged description.
            Icon(
                imageVector = tableTileIcon(if (busyHere) TableTileState.Seated else state),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = ink,
            )
        }
        Text(
            text = availability,
            color = ink,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** Icon-led info/warning callout. */
@Composable
private fun Notice(icon: ImageVector, text: String, container: Color, ink: Color, tag: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(container, RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .fnbTestTag(tag),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = ink)
        Text(text = text, color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 19.sp)
    }
}

/**
 * Order-mode entry point that opens [MoveTableDialog]; the label and enabling
 * are decided by the host.
 */
@Composable
fun MoveTableButton(label: String, enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp).fnbTestTag("btnMoveTable"),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
    ) {
        Icon(imageVector = Icons.Outlined.SwapHoriz, contentDescription = null, modifier = Modifier.size(18.dp))
        // This is a fixed 8dp gap between the icon and the label.
        Box(Modifier.width(8.dp))
        Text(text = label, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
    }
}
