package com.garnevel.core.litechoices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.LitePalette

/*
 * Shared-choice groups — editing screens.
 *
 * Edits to a group: its name, the one-choice / many-choices kind, the limits,
 * the options one per row, and the remove confirmation.
 */
internal fun renameGroup(onChange: (SharedGroup) -> Unit, group: SharedGroup, name: String) {
    // Group names are capped at 40 characters.
    onChange(group.copy(name = name.take(40)))
}

internal fun setKindOne(onChange: (SharedGroup) -> Unit, group: SharedGroup) {
    // One-choice means exactly one pick, so both limits are fixed at 1.
    onChange(SharedChoices.normalize(group.copy(kind = GroupKind.One, min = 1, max = 1)))
}

internal fun setKindMany(onChange: (SharedGroup) -> Unit, group: SharedGroup) {
    // The maximum becomes the number of named options, but never below one, for example 4 named
    // options give 4 and none gives 1.
    onChange(
        SharedChoices.normalize(
            group.copy(
                kind = GroupKind.Many,
                min = 0,
                max = group.namedOptions.size.coerceAtLeast(1),
            ),
        ),
    )
}

internal fun setMinCount(onChange: (SharedGroup) -> Unit, group: SharedGroup, min: Int) {
    onChange(group.copy(min = min))
}

internal fun setMaxCount(onChange: (SharedGroup) -> Unit, group: SharedGroup, max: Int) {
    // The minimum is lowered to stay at or below the new maximum, for example min 3 with max set
    // to 2 gives min 2.
    onChange(group.copy(min = group.min.coerceAtMost(max), max = max))
}

/**
 * Required/optional is a two-way switch: off sets the minimum to zero, on sets
 * it to one. Either way the maximum is reset to one.
 */
internal fun toggleRequired(onChange: (SharedGroup) -> Unit, group: SharedGroup) {
    // Any minimum of one or more, such as 2, switches to 0.
    onChange(group.copy(min = if (group.min >= 1) 0 else 1, max = 1))
}

// ───────────────────────────── the options ──────────────────────────────

/**
 * Options editor: shows the first six rows; the toggle reveals the rest.
 * Growing the group expands it so a row just added is visible.
 */
@Composable
private fun ColumnScope.groupEditOptions(
    group: SharedGroup,
    expanded: MutableState<Boolean>,
    onChange: (SharedGroup) -> Unit,
    p: LitePalette,
) {
    val shown = if (expanded.value) group.options.indices.toList()
        else group.options.indices.take(6)
    shown.forEach { i ->
        if (i > 0) Divider()
        OptionRow(
            index = i,
            option = group.options[i],
            multi = group.kind == GroupKind.Many,
            onChange = remember(onChange, group, i) { { o: SharedOption -> setOption(onChange, group, i, o) } },
            onRemove = remember(onChange, group, i) {
                {
                    // Rows are addressed by position, so the filter drops exactly the pressed row
                    // even when two options have the same text.
                    val kept = group.options.filterIndexed { k, _ -> k != i }
                    // Removing the last option leaves one blank option, so the group never ends up
                    // with zero rows.
                    onChange(group.copy(options = kept.ifEmpty { listOf(SharedOption("")) }))
                }
            },
        )
    }
    // "more or fewer options" toggle, shown only when some rows are hidden.
    if (group.options.size > 6) {
        Divider()
        // The label names what the press does: "more" while collapsed,
        // "show less" once expanded.
        val toggleLabel = if (expanded.value) {
            stringResource(R.string.lsc_show_less)
        } else {
            // The count is the number of hidden rows, for example 9 options shows "more" with 3.
            stringResource(R.string.lsc_more, group.options.size - 6)
        }
        val toggle = remember(expanded) { { expanded.value = !expanded.value } }
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .clickable(onClick = toggle)
                .padding(horizontal = 4.dp)
                .tag("lscMoreOptions"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                toggleLabel, Modifier.weight(1f),
                color = p.primaryDark,
                style = t.rowTitle,
            )
        }
    }
    Divider()
    Btn(
        label = stringResource(R.string.lsc_add_option),
        onClick = remember(group, expanded, onChange) {
            {
                // A group holds at most 30 options.
                if (group.options.size < 30) {
                    // Expanding before adding makes sure a new seventh or later row is not hidden.
                    expanded.value = true
                    onChange(group.copy(options = group.options + SharedOption("")))
                }
            }
        },
        modifier = Modifier.tag("lscAddOption"),
        kind = BtnKind.Quiet,
    )
}

// ──────────────────────────── remove confirm ────────────────────────────

@Composable
internal fun removeConfirmText(group: SharedGroup) {
    Text(
        stringResource(R.string.lsc_remove_confirm, group.name),
        style = t.sub,
    )
}

@Composable
internal fun removeConfirmButtons(onRemove: (SharedGroup) -> Unit, group: SharedGroup, confirming: MutableState<Boolean>, p: LitePalette) {
    TextButton(
        onClick = remember(onRemove, group) {
            {
                confirming.value = false
                onRemove(group)
            }
        },
        modifier = Modifier.tag("lscRemoveYes"),
    ) {
        Text(stringResource(R.string.lsc_remove), color = p.error)
    }
}

@Composable
internal fun removeCancelButton(confirming: MutableState<Boolean>) {
    TextButton(
        onClick = remember { { confirming.value = false } },
        content = { Text(stringResource(R.string.cancel)) },
    )
}
