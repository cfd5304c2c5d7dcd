/*
 * Provides shared Compose widgets: a call number badge, a portion chip row, a tappable grid of
 * tables, and a two-tone button and a single-line text field. None of them holds state: values
 * come in as parameters and taps or edits go back out through callbacks such as onSelect, onOpen,
 * onClick and onValueChange, so the caller owns the state and recomposes with new values.
 * fnbTestTag is set on the badge, on each portion chip and on each table tile, which gives UI
 * tests ids such as portion-<label> and tableTile-<no>. PortionSelector reads LocalLiteThemeActive
 * to choose how it draws, and TableGrid asks isExpandedWindow to choose its column layout.
 */
package com.garnevel.core.fnbui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.layout.CappedAdaptive
import com.garnevel.core.designsystem.layout.isExpandedWindow
import com.garnevel.core.liteui.LitePortionChips
import com.garnevel.core.liteui.LocalLiteThemeActive
import com.garnevel.core.model.PortionPreset

// Exposes the test tag as a resource id.
fun Modifier.fnbTestTag(id: String): Modifier =
    semantics { testTagsAsResourceId = true }.testTag(id)

/**
 * The **call no.** badge. Renders nothing for blank input.
 */
@Composable
fun CallNoBadge(callNo: String, modifier: Modifier = Modifier) {
    // isBlank also treats whitespace-only input as blank, so "  " shows no badge and takes no
    // space in the caller's layout.
    if (callNo.isBlank()) return
    Surface(
        modifier = modifier.fnbTestTag("callNoBadge"),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        // The prefix is added here, so callers pass the bare number; "42" is shown as "No. 42".
        Text(
            text = "No. $callNo",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Portion chip row. When the Lite theme is active this delegates to
 * [LitePortionChips]; otherwise it renders a Material3 [FilterChip] row.
 */
@Composable
fun PortionSelector(
    presets: List<PortionPreset>,
    selectedLabel: String?,
    onSelect: (PortionPreset) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (LocalLiteThemeActive.current) {
        LitePortionChips(
            presets = presets,
            selectedLabel = selectedLabel,
            onSelect = onSelect,
            modifier = modifier,
        )
        // Without this return the Material chip row would also be drawn under the Lite chips.
        return
    }

    // Chips sit in one Row with no scrolling or wrapping, so a long preset list can run past the
    // available width.
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selection is matched by label, so a null selectedLabel leaves every chip unselected. Two
        // presets with the same label would both show as selected and would share one test tag.
        presets.forEach { preset ->
            FilterChip(
                selected = preset.label == selectedLabel,
                onClick = { onSelect(preset) },
                label = { Text(preset.label) },
                modifier = Modifier.fnbTestTag("portion-${preset.label}"),
                colors = FilterChipDefaults.filterChipColors(),
            )
        }
    }
}

/**
 * Table grid. Occupied tables use the primary container, free tables are
 * outlined. Tapping a tile calls `onOpen` with the table number.
 */
@Composable
fun TableGrid(
    tables: List<TableSlot>,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // On a window that is not expanded the grid always has 3 columns, so 12 tables make 4 rows.
    // Expanded windows use CappedAdaptive with 100.dp and 6.
    val columns =
        if (isExpandedWindow()) CappedAdaptive(100.dp, 6) else GridCells.Fixed(3)

    LazyVerticalGrid(
        columns = columns,
        modifier = modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keying by table number keeps each tile tied to its table when the list changes order.
        // The number must be unique in the list, because lazy grids reject duplicate keys at
        // runtime.
        items(tables, key = { it.no }) { slot ->
            Surface(
                modifier =
                    Modifier
                        .aspectRatio(1f)
                        .fnbTestTag("tableTile-${slot.no}")
                        .clickable { onOpen(slot.no) },
                shape = MaterialTheme.shapes.large,
                color =
                    if (slot.occupied) {
                        // The fill and the border below both depend on occupied, so a tile shows
                        // either the filled look or the outlined look, never both.
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surface
                    },
                border =
                    if (!slot.occupied) {
                        // Only free tiles get this 1.dp outline, because their surface colour
                        // would otherwise blend into the background.
                        BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceVariant)
                    } else {
                        null
                    },
            ) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = slot.no,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                        color =
                            if (slot.occupied) {
                                // Text colours follow the fill colour, so the number stays
                                // readable on both tile styles.
                                MaterialTheme.colorScheme.onPrimaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                    )
                    // A null subtitle skips both the spacer and the text, leaving the table number
                    // alone at the centre of the tile.
                    slot.subtitle?.let {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = it,
                            style = MaterialTheme.typography.labelMedium,
                            color =
                                if (slot.occupied) {
                                    MaterialTheme.colorScheme.onPrimaryContainer
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                        )
                    }
                }
            }
        }
    }
}

/** How an [AppButton] stands out: filled, or a quiet outline. */
enum class ButtonTone { Primary, Ghost }

/** A labelled button in one of the two [ButtonTone]s. */
@Composable
fun AppButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tone: ButtonTone = ButtonTone.Primary,
    enabled: Boolean = true,
) {
    when (tone) {
        // Both tones take the same onClick, modifier and enabled values, so switching tone changes
        // only the look.
        ButtonTone.Primary -> androidx.compose.material3.Button(onClick = onClick, modifier = modifier, enabled = enabled) { Text(label) }
        ButtonTone.Ghost -> androidx.compose.material3.OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(label) }
    }
}

/** A single-line text field with a label and an optional placeholder. */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardOptions: androidx.compose.foundation.text.KeyboardOptions = androidx.compose.foundation.text.KeyboardOptions.Default,
) {
    // The field keeps no text of its own: typing only takes effect once the caller passes the new
    // value back in.
    androidx.compose.material3.OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        keyboardOptions = keyboardOptions,
        singleLine = true,
    )
}
