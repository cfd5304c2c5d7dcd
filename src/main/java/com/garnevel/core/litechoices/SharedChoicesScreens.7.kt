package com.garnevel.core.litechoices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.LitePalette

// ───────── Group edit ─────────

/**
 * Body of a group's edit page: the name field, the kind chips with their pick limits, the option
 * rows and the "used by N" row, which opens the usage disclosure through [onUsedBy].
 */
@Composable
private fun ColumnScope.GroupEditPageContent(
    group: SharedGroup,
    onChange: (SharedGroup) -> Unit,
    palette: LitePalette,
    state: MutableState<*>,
    onUsedBy: (SharedGroup) -> Unit,
    usageCount: Int,
    drinks: Boolean,
    dishes: List<*>,
) {
    Field(
        group.name,
        { onGroupNameChange(onChange, group, it) },
        stringResource(R.string.lsc_group_name),
        tag(Modifier, "lscGroupName"),
    )
    Card {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both chips take weight 1f, so they split the row equally.
            Chip(
                stringResource(R.string.lsc_pick_one),
                group.kind == GroupKind.One,
                { onKindOneClick(onChange, group) },
                tag(Modifier.weight(1f), "lscKindOne"),
                height = 40.dp,
            )
            Chip(
                stringResource(R.string.lsc_pick_many),
                group.kind == GroupKind.Many,
                { onKindManyClick(onChange, group) },
                tag(Modifier.weight(1f), "lscKindMany"),
                height = 40.dp,
            )
        }
        Spacer(Modifier.size(10.dp))
        // Only "many" groups get min and max pickers. A "one" group shows just the must-pick
        // toggle.
        if (group.kind == GroupKind.Many) {
            // The upper limit may go up to the number of named options, but never below 1.
            val top = group.namedOptions.size.coerceAtLeast(1)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    stringResource(R.string.lsc_customer_picks),
                    Modifier.weight(1f),
                    color = palette.ink,
                    style = T.rowTitle,
                )
                // The minimum picker offers only 0 up to the current max, so it never proposes a
                // minimum above the maximum. For example, max 3 offers 0, 1, 2 and 3, and 0 is
                // shown as the "none" label.
                NumberPick(
                    group.min,
                    (0..group.max).toList(),
                    { if (it == 0) stringResource(R.string.lsc_none) else it.toString() },
                    { onMinPick(onChange, group, it) },
                    "lscMin",
                )
                Text(stringResource(R.string.lsc_to), color = palette.ink, style = T.rowTitle)
                // With 4 named options this offers 1 to 4. With no named options it still offers
                // 1.
                NumberPick(
                    group.max,
                    (1..top).toList(),
                    { it.toString() },
                    { onMaxPick(onChange, group, it) },
                    "lscMax",
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.lsc_must_pick),
                    Modifier.weight(1f),
                    color = palette.ink,
                    style = T.rowTitle,
                )
                // The toggle reads as on for any min of 1 or more, not only for exactly 1.
                Toggle(
                    group.min >= 1,
                    { onMustPickToggle(onChange, group) },
                    stringResource(R.string.lsc_must_pick),
                    tag(Modifier, "lscMustPick"),
                )
            }
        }
    }
    Card(contentPadding = PaddingValues(12.dp, 4.dp)) {
        groupEditRows(group, state, onChange, palette)
    }
    Card(contentPadding = PaddingValues(0.dp)) {
        ChevronRow({ onUsedBy(group) }, tag(Modifier, "lscUsedBy")) {
            GroupBadge(group.kind)
            Column(Modifier.weight(1f)) {
                // Zero uses its own string rather than the plural resource. The count is passed
                // twice: once to choose the plural form and once to fill the number into the text.
                val usedBy = if (usageCount > 0) {
                    pluralStringResource(
                        if (drinks) R.plurals.lsc_used_by_drinks else R.plurals.lsc_used_by_dishes,
                        usageCount,
                        usageCount,
                    )
                } else {
                    stringResource(R.string.lsc_used_by_none)
                }
                Text(usedBy, color = palette.ink, style = T.rowTitle)
                // The section line is left out entirely when nothing uses the group, and it is
                // capped at two lines.
                val sections = SharedChoices.usedSections(group, dishes)
                if (sections.isNotEmpty()) {
                    Text(
                        sections.joinToString(", "),
                        color = T.muted,
                        maxLines = 2,
                        style = T.rowSub,
                    )
                }
            }
        }
    }
}
