package com.garnevel.core.litechoices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.LitePalette

/**
 * The group list page: one [ChevronRow] per group (tap → [onTapGroup]), the "Add a group" label
 * beneath the list, then the template chips.
 */
@Composable
private fun ColumnScope.groupListPage(
    groups: List<SharedGroup>,
    onTapGroup: (SharedGroup) -> Unit,
    palette: LitePalette,
    dishes: List<ChoiceDish>,
    menuIsHome: Boolean,
    words: TemplateWords,
    onAdd: (ChoiceTemplate) -> Unit,
) {
    if (groups.isEmpty()) {
        Text(stringResource(R.string.lsc_empty), color = t.sub2, style = t.sub)
    } else {
        Card(contentPadding = PaddingValues(0.dp)) {
            // Dividers go between rows only, never above the first.
            groups.forEachIndexed { i, g ->
                if (i > 0) Divider()
                // Test tags use the group name, so they stay unique only while group names differ.
                ChevronRow(onClick = { onTapGroup(g) }, modifier = Modifier.tag("lscGroup_${g.name}")) {
                    GroupBadge(g.kind)
                    Column(Modifier.weight(1f)) {
                        Text(g.name, color = palette.ink, style = t.rowTitle)
                        Text(groupLine(g, dishes, menuIsHome), color = t.muted, style = t.rowSub)
                    }
                    OriginTag(g)
                }
            }
        }
    }
    // Shown whether or not the list is empty, so a group can always be added.
    Text(stringResource(R.string.lsc_add_a_group), Modifier.padding(top = 6.dp), color = t.muted, style = t.tag)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Templates offered depend on the existing groups; a template whose name resolves to null
        // gets the generic "your own" label.
        SharedChoices.offeredTemplates(groups, words).forEach { tpl ->
            val name = SharedChoices.templateName(tpl, words)?.let { stringResource(R.string.lsc_add_template, it) }
                ?: stringResource(R.string.lsc_your_own)
            Chip(name, on = false, onClick = { onAdd(tpl) }, modifier = Modifier.tag("lscTemplate_${tpl.name}"))
        }
    }
}

@Composable
private fun groupLine(group: SharedGroup, dishes: List<ChoiceDish>, menuIsHome: Boolean): String {
    val parts = mutableListOf(rangeText(group))
    // Only Many groups show an option count; the size is passed twice, once to pick the plural
    // form and once as the format argument.
    if (group.kind == GroupKind.Many) {
        parts += pluralStringResource(R.plurals.lsc_n_items, group.namedOptions.size, group.namedOptions.size)
    }
    parts += dishCountText(SharedChoices.usedBy(group, dishes), menuIsHome)
    // Parts keep a fixed order: range, option count (Many only), then dish usage.
    return parts.joinToString(", ")
}

/** Tags a group as taken from the menu or added by the user. */
@Composable
private fun OriginTag(group: SharedGroup) {
    if (group.fromMenu) Tag(stringResource(R.string.lsc_on_menu), t.okBg, t.okInk, height = 22.dp)
    else Tag(stringResource(R.string.lsc_added_by_you), t.warnBg, t.warnInk, height = 22.dp)
}
