package com.garnevel.core.litechoices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.LocalLitePalette

// The option row edit callbacks and the assign-page screen of SharedChoicesScreens.
// Declared elsewhere in SharedChoicesScreens and used here:
// @Composable fun dishCountText(count: Int, drinks: Boolean): String
// fun assignPageToggle(onChange: (SharedGroup) -> Unit, group: SharedGroup, dishes: List<ChoiceDish>, use: SectionUse)
// @Composable fun assignPageDishCards(list: List<ChoiceDish>, group: SharedGroup, onChange: (SharedGroup) -> Unit, palette: LitePalette, cardScope: ColumnScope)

private fun optionRowNameChanged(onChange: (SharedOption) -> Unit, option: SharedOption, text: String) {
    // Names are capped at 40 characters; a 50-character paste keeps only its first 40.
    onChange(option.copy(name = text.take(40)))
}

private fun optionRowDetailChanged(onChange: (SharedOption) -> Unit, option: SharedOption, text: String) {
    // Price text is passed on as typed, with no trimming or length cap, unlike the name.
    onChange(option.copy(priceText = text))
}

// Including the option clears its price text.
private fun optionRowIncludeToggled(onChange: (SharedOption) -> Unit, option: SharedOption) {
    val next = !option.included
    // Switching an option off keeps the price text it already has. After being included it has
    // none, so on-then-off does not bring the old price back.
    onChange(option.copy(included = next, priceText = if (next) "" else option.priceText))
}

// ---- Assignment ----

@Composable
private fun AssignPage(
    group: SharedGroup,
    dishes: List<ChoiceDish>,
    drinks: Boolean,
    busy: Boolean,
    errorText: String,
    onBack: () -> Unit,
    onChange: (SharedGroup) -> Unit,
    onUse: (SharedGroup) -> Unit,
) {
    val palette = LocalLitePalette.current
    val sections = SharedChoices.sections(group, dishes)
    val usedBy = SharedChoices.usedBy(group, dishes)
    val other = stringResource(R.string.lsc_other_section)
    ChoicesPage(
        onBack = onBack,
        title = stringResource(R.string.lsc_assign_title, group.name),
        error = errorText,
        footer = {
            Btn(
                text = pluralStringResource(
                    if (drinks) R.plurals.lsc_use_on_drinks else R.plurals.lsc_use_on_dishes,
                    usedBy,
                    usedBy,
                ),
                onClick = remember(onUse, group) { { onUse(group) } },
                modifier = Modifier.tag("lscUseOn"),
                busy = busy,
            )
        },
    ) {
        Card(padding = PaddingValues(horizontal = 14.dp, vertical = 2.dp)) {
            sections.forEachIndexed { index, use ->
                if (index > 0) Divider()
                // A blank section name falls back to the shared "other" label, which is also used
                // in the test tag and the toggle's content description.
                val name = use.section.ifEmpty { other }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp)
                        .tag("lscSection_$name"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(name, style = t.rowTitle, color = palette.ink)
                        var detail = dishCountText(use.dishes.size, drinks)
                        // The left-out count is added only when positive, wrapping the dish-count
                        // text with that count.
                        if (use.leftOut > 0) detail = stringResource(R.string.lsc_left_out, detail, use.leftOut)
                        Text(
                            detail,
                            style = t.rowSub,
                            color = t.muted,
                        )
                    }
                    Toggle(
                        on = use.on,
                        onChange = remember(onChange, group, dishes, use) {
                            { assignPageToggle(onChange, group, dishes, use) }
                        },
                        contentDescription = name,
                    )
                }
            }
        }
        // Dishes of every section switched on
        val tagged = sections.filter { it.on }.flatMap { it.dishes }
        // With no section switched on, the dish card is left out entirely.
        if (tagged.isNotEmpty()) {
            Card(padding = PaddingValues(start = 14.dp, top = 2.dp, end = 4.dp, bottom = 2.dp)) {
                assignPageDishCards(tagged, group, onChange, palette, this)
            }
        }
        Spacer(Modifier.width(1.dp))
    }
}
