package com.garnevel.core.litechoices

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.localLitePalette

/** Edit page for one shared option group: its name, selection rule, choices and where it is used. */
@Composable
private fun GroupEditPage(
    group: SharedGroup,
    isNew: Boolean,
    groups: List<SharedGroup>,
    dishes: List<ChoiceDish>,
    drinks: Boolean,
    busy: Boolean,
    errorText: String?,
    onBack: () -> Unit,
    onChange: (SharedGroup) -> Unit,
    onAssign: (SharedGroup) -> Unit,
    onSave: (SharedGroup) -> Unit,
    onRemove: (SharedGroup) -> Unit,
) {
    val palette = localLitePalette.current
    // Keyed on group.key so that opening another group hides problems again until its own save
    // attempt.
    var tried by remember(group.key) { mutableStateOf(false) }
    // Keyed on group.key, so this starting state is worked out only when a different group is
    // opened, not as choices are added or removed.
    var collapsed by remember(group.key) { mutableStateOf(group.options.size <= 7) }
    var confirmRemove by remember { mutableStateOf(false) }
    // Problems are only shown once a save has been attempted.
    val problem = SharedChoices.problem(group, groups).takeIf { tried }
    val usedBy = SharedChoices.usedBy(group, dishes)
    // The save label names how many dishes or drinks the group is used by; an unused group gets
    // the plain label.
    val saveLabel = if (usedBy > 0)
        pluralStringResource(
            if (drinks) R.plurals.lsc_save_for_drinks else R.plurals.lsc_save_for_dishes,
            usedBy, usedBy,
        )
    else stringResource(R.string.lsc_save)

    fun setOption(index: Int, option: SharedOption) =
        onChange(group.copy(options = group.options.mapIndexed { i, o -> if (i == index) option else o }))

    // Save sets tried and re-checks the current group itself, because problem is still null until
    // tried is set. A local problem takes precedence over the caller's errorText.
    ChoicesPage(
        onBack = onBack,
        title = group.name.ifBlank { stringResource(R.string.lsc_group_name) },
        titleExtra = { OriginTag(group) },
        error = problem?.let { problemText(it) } ?: errorText,
        actions = {
            Btn(saveLabel, onClick = { tried = true; if (SharedChoices.problem(group, groups) == null) onSave(group) },
                modifier = Modifier.tag("lscSave"), busy = busy)
            if (!isNew) {
                // Only an existing group can be removed; a new one has nothing stored yet.
                Spacer(Modifier.height(6.dp))
                Btn(stringResource(R.string.lsc_remove_group), onClick = { confirmRemove = true },
                    modifier = Modifier.tag("lscRemoveGroup"), kind = BtnKind.Danger,
                    leadingIcon = Icons.Outlined.Delete)
            }
        },
    ) {
        SectionLabel(stringResource(R.string.lsc_section_group), palette)
        LiteCard {
            LiteTextField(group.name,
                { onChange(group.copy(name = it)) },
                placeholder = stringResource(R.string.lsc_group_name),
                modifier = Modifier.tag("lscGroupName"))
            LiteDivider()
            Text(stringResource(R.string.lsc_group_rule), style = LiteTypeScale.body, color = palette.textSecondary)
            Spacer(Modifier.height(6.dp))
            LiteSegmented(
                selected = group.required,
                options = listOf(
                    false to stringResource(R.string.lsc_rule_optional),
                    true to stringResource(R.string.lsc_rule_required),
                ),
                onSelect = { onChange(group.copy(required = it)) },
                modifier = Modifier.tag("lscRule"),
            )
            Spacer(Modifier.height(10.dp))
            Text(if (group.needsPick) stringResource(R.string.lsc_rule_pick_one)
            else stringResource(R.string.lsc_rule_pick_many),
                style = LiteTypeScale.caption, color = palette.textMuted)
        }
        Spacer(Modifier.height(12.dp))

        // The choices themselves, under their own header with a live count and a quick collapse.
        SectionHeaderRow(
            title = if (group.options.isEmpty()) stringResource(R.string.lsc_section_choices)
            else stringResource(R.string.lsc_section_choices_count, group.options.size),
            palette = palette,
            trailing = {
                Btn(
                    if (collapsed) stringResource(R.string.lsc_expand) else stringResource(R.string.lsc_collapse),
                    onClick = { collapsed = !collapsed },
                    kind = BtnKind.Secondary,
                    size = BtnSize.Compact,
                )
            },
        )
        if (collapsed) {
            LiteCard {
                Text(
                    text = if (group.options.isEmpty()) stringResource(R.string.lsc_choices_empty)
                    else group.options.joinToString("  ·  ") {
                        // Unnamed choices show the placeholder so the summary has no empty gaps
                        // between separators.
                        it.name.ifBlank { stringResource(R.string.lsc_choice_name) }
                    },
                    style = LiteTypeScale.body,
                    color = palette.textSecondary,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                )
            }
        } else {
        // The same delta is added to every choice and each result is clamped at zero, so a cut is
        // not always reversible: with -50 a 30-cent choice becomes 0, and a later +50 makes it 50,
        // not 30.
        BulkPriceBar(drinks) { delta ->
            onChange(group.copy(options = group.options.map { o ->
                o.copy(delta_cents = (o.delta_cents + delta).coerceAtLeast(0))
            }))
        }
        LiteCard {
            if (group.options.isEmpty()) {
                Text(stringResource(R.string.lsc_choices_empty), style = LiteTypeScale.body,
                    color = palette.textMuted)
            } else {
                // Row callbacks capture the list index, so edits and removals act on the position
                // in group.options at composition time. Removal drops only that position, even if
                // other choices are equal.
                group.options.forEachIndexed { index, option ->
                    ChoiceRow(
                        option = option,
                        drinks = drinks,
                        onChange = { next -> setOption(index, next) },
                        onRemove = { onChange(group.copy(options = group.options.filterIndexed { i, _ -> i != index })) },
                    )
                    // Dividers go only between rows, never after the last one.
                    if (index < group.options.lastIndex) LiteDivider()
                }
            }
            Spacer(Modifier.height(6.dp))
            LiteDivider()
            Btn(stringResource(R.string.lsc_add_choice), onClick = { onChange(group.addOption()) },
                modifier = Modifier.tag("lscAddChoice"),
                kind = BtnKind.Secondary, leadingIcon = Icons.Outlined.Add)
        }
        } // if expanded

        Spacer(Modifier.height(12.dp))
        SectionLabel(stringResource(R.string.lsc_section_assign), palette)
        LiteCard {
            // An unused group gets its own message and the secondary colour instead of a count.
            Text(
                if (usedBy == 0) stringResource(R.string.lsc_usage_unused)
                else pluralStringResource(
                    if (drinks) R.plurals.lsc_usage_drinks else R.plurals.lsc_usage_dishes,
                    usedBy, usedBy,
                ),
                style = LiteTypeScale.body,
                color = if (usedBy == 0) palette.textSecondary else palette.text,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.lsc_usage_hint), style = LiteTypeScale.caption,
                color = palette.textMuted)
            Spacer(Modifier.height(10.dp))
            Btn(stringResource(R.string.lsc_assign_to), onClick = { onAssign(group) },
                modifier = Modifier.tag("lscAssignTo"), kind = BtnKind.Secondary,
                leadingIcon = Icons.Outlined.Add)
        }
    }

    // Confirming closes the dialog before onRemove runs; dismissing or cancelling only closes it.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            text = { Text(stringResource(R.string.lsc_remove_confirm, group.name)) },
            confirmButton = {
                Btn(stringResource(R.string.lsc_remove_group), onClick = { confirmRemove = false; onRemove(group) },
                    modifier = Modifier.tag("lscRemoveGroupConfirm"), kind = BtnKind.Danger, size = BtnSize.Compact)
            },
            dismissButton = {
                Btn(stringResource(R.string.lsc_cancel), onClick = { confirmRemove = false },
                    kind = BtnKind.Secondary, size = BtnSize.Compact)
            },
        )
    }
}
