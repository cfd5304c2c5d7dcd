package com.garnevel.core.litechoices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.localLitePalette

private const val SHOWN_OPTIONS = 6

/** The localized template names and their option lists, remembered while the names stay the same. */
@Composable
fun rememberTemplateWords(): TemplateWords {
    val size = stringResource(R.string.lsc_t_size)
    val sizeOptions = stringArrayResource(R.array.lsc_t_size_options).toList()
    val milk = stringResource(R.string.lsc_t_milk)
    val milkOptions = stringArrayResource(R.array.lsc_t_milk_options).toList()
    val hotIced = stringResource(R.string.lsc_t_hot_iced)
    val hotIcedOptions = stringArrayResource(R.array.lsc_t_hot_iced_options).toList()
    val ice = stringResource(R.string.lsc_t_ice)
    val iceOptions = stringArrayResource(R.array.lsc_t_ice_options).toList()
    val sweetness = stringResource(R.string.lsc_t_sweetness)
    val sweetnessOptions = stringArrayResource(R.array.lsc_t_sweetness_options).toList()
    // Keyed on the five names only, so a change to an option list alone keeps the TemplateWords
    // built earlier until a name changes.
    return remember(size, milk, hotIced, ice, sweetness) {
        TemplateWords(
            size, sizeOptions,
            milk, milkOptions,
            hotIced, hotIcedOptions,
            ice, iceOptions,
            sweetness, sweetnessOptions,
        )
    }
}

/** A group's pick rule, spoken for the reader. */
@Composable
fun rangeText(g: SharedGroup): String = when (val r = SharedChoices.range(g)) {
    is PickRange.OneOf -> stringResource(R.string.lsc_pick_one_of, r.of)
    // OneOptional is matched without "is", as a single value with no count to format.
    PickRange.OneOptional -> stringResource(R.string.lsc_pick_one_optional)
    is PickRange.UpTo -> stringResource(R.string.lsc_up_to, r.max)
    is PickRange.Between -> stringResource(R.string.lsc_between, r.min, r.max)
    is PickRange.Exactly -> stringResource(R.string.lsc_exactly, r.count)
}

/** A plural count of dishes, or of drinks. */
@Composable
fun dishCountText(n: Int, drinks: Boolean): String = pluralStringResource(
    if (drinks) R.plurals.lsc_n_drinks else R.plurals.lsc_n_dishes, n, n
)

/**
 * A clickable pill for a group. A used group is coloured by its kind; an unused one
 * shows grey with an "add" label.
 */
@Composable
fun GroupPill(
    group: SharedGroup,
    used: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = localLitePalette.current
    // The unused check comes first, so an unused Many group still shows grey rather than in its
    // kind's colours.
    val (bg, ink) = when {
        !used -> greyBg to greyInk
        group.kind == GroupKind.Many -> manyBg to manyInk
        else -> p.light2 to p.primaryDark
    }
    val name = if (used) group.name
    else stringResource(R.string.lsc_add_template, group.name)
    // The test tag is built from the name alone, so two groups with one name share a tag.
    Tag(
        name,
        bg,
        ink,
        modifier
            .clickable(onClick = onClick)
            .tag("lscPill_${group.name}"),
        height = 26.dp,
    )
}

/**
 * A row of chips, one per difference: a pill for a group the dish has, a grey
 * "no group" tag for one it lacks. Shows nothing for an empty list.
 */
@Composable
fun DishDifferenceChips(
    diffs: List<DishDifference>,
    onClick: (SharedGroup) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before the FlowRow means an empty list takes no top padding or height either.
    if (diffs.isEmpty()) return
    FlowRow(
        modifier.padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A difference the dish has always shows as a used pill. One it lacks gets the smaller
        // grey tag. Either way a click reports the group.
        diffs.forEach { diff ->
            if (diff.has) GroupPill(diff.group, used = true, onClick = { onClick(diff.group) })
            else Tag(
                stringResource(R.string.lsc_no_group, diff.group.name),
                greyBg,
                greyInk,
                Modifier
                    .clickable { onClick(diff.group) }
                    .tag("lscNo_${diff.group.name}"),
                24.dp,
                11,
            )
        }
    }
}
