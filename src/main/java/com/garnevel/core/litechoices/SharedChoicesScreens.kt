package com.garnevel.core.litechoices

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.LitePalette
import com.garnevel.core.liteui.LocalLitePalette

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
    val p = LocalLitePalette.current
    // The unused check comes first, so an unused Many group still shows grey rather than in its
    // kind's colours.
    val (bg, ink) = when {
        !used -> GreyBg to GreyInk
        group.kind == GroupKind.Many -> ManyBg to ManyInk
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
                GreyBg,
                GreyInk,
                Modifier
                    .clickable { onClick(diff.group) }
                    .tag("lscNo_${diff.group.name}"),
                24.dp,
                11,
            )
        }
    }
}

/**
 * This calls stringResource, so it only works inside composition and follows the current locale.
 */
@Composable
private fun problemText(problem: GroupProblem): String = stringResource(
    when (problem) {
        GroupProblem.NameMissing -> R.string.lsc_err_name
        GroupProblem.NoOptions -> R.string.lsc_err_options
        GroupProblem.DuplicateOption -> R.string.lsc_err_duplicate
        GroupProblem.NameTaken -> R.string.lsc_err_name_taken
        GroupProblem.RangeWrong -> R.string.lsc_err_range
    },
)

// ── Menu entry ───────────────────────────────────────────────────────

@Composable
fun SharedChoicesEntry(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Card(modifier.tag("lscMenuEntry"), padding = PaddingValues(0.dp)) {
        ChevronRow(
            onClick = onClick,
        ) {
            Column {
                TitleText(stringResource(R.string.lsc_menu_title))
                Hint(stringResource(R.string.lsc_menu_hint))
            }
        }
    }
}

/** A row's title line, as the group rows show theirs. */
@Composable
private fun TitleText(text: String) {
    Text(text, color = LocalLitePalette.current.ink, style = T.rowTitle)
}

/** The quiet line under a row's title. */
@Composable
private fun Hint(text: String) {
    Text(text, color = T.muted, style = T.rowSub)
}

/**
 * The whole shared-choice-groups flow: list → template → edit → assign.
 *
 * Template words come from [rememberTemplateWords] internally.
 *
 * @param start which page to open first. Default [SharedStart.List] = the list page.
 * @param busy whether a save/remove write is in flight (passed to the edit and assign pages).
 * @param errorText optional inline error shown on the pages.
 */
@Composable
fun SharedChoicesFlow(
    groups: List<SharedGroup>,
    dishes: List<ChoiceDish>,
    drinks: Boolean,
    onSave: (SharedGroup, () -> Unit) -> Unit,
    onRemove: (SharedGroup, () -> Unit) -> Unit,
    onExit: () -> Unit,
    newKey: () -> String,
    start: SharedStart = SharedStart.List,
    busy: Boolean = false,
    errorText: String? = null,
    onErrorShown: () -> Unit = {},
    /** Optional extra content for the list page's header. */
    listHeader: @Composable (() -> Unit)? = null,
) {
    val words = rememberTemplateWords()
    // Initial page is keyed on [start]. The Edit/Assign start carries only the
    // group's key; the group is looked up in [groups], falling back to the list
    // when it is missing.
    val initialPage = remember(start) {
        // The lookup runs only when [start] changes, so a group that appears in [groups] after the
        // first composition does not move the flow off the list page.
        when (start) {
            SharedStart.List -> Page.List
            is SharedStart.Edit ->
                groups.firstOrNull { it.key == start.key }
                    ?.let { Page.Edit(it, isNew = false) } ?: Page.List
            is SharedStart.Assign ->
                groups.firstOrNull { it.key == start.key }
                    ?.let { Page.Assign(it, isNew = false) } ?: Page.List
        }
    }
    // Carries which group is being edited/assigned. Survives recomposition;
    // keyed on [start] so a new open always starts from the correct page.
    val pageState = remember(start) { mutableStateOf<Page>(initialPage) }
    var page by pageState

    // True when the flow was opened directly on a sub-page (Edit/Assign).
    // Back then means "abandon this shared page and return to the caller" —
    // NOT "fall back to the shared list", which is an internal destination the
    // user never opened.
    val startedOnSubPage = initialPage !is Page.List

    // Leaves a sub-page: back to the caller when the flow was opened on it,
    // otherwise to the shared list.
    fun toList() {
        // The inline error is cleared before leaving so it does not show on the destination page.
        onErrorShown()
        if (startedOnSubPage) {
            onExit()
        } else {
            page = Page.List
        }
    }

    when (val p = page) {
        is Page.List -> {
            // Flow ROOT: back exits the whole flow to the caller; sub-pages
            // use onBackToList.
            BackHandler(onBack = onExit)
            // Both the back-to-menu and exit callbacks leave the whole flow.
            GroupListPage(
                groups = groups, dishes = dishes, drinks = drinks, words = words,
                errorText = errorText, header = listHeader,
                onBack = onExit, onDone = onExit,
                onOpen = { g ->
                    // A saved group → open the edit page.
                    onErrorShown()
                    page = Page.Edit(g, isNew = false)
                },
                // A template opens a new group on every dish, in the editor.
                onTemplate = { tpl -> editTemplate(onErrorShown, words, newKey, dishes, pageState, tpl) },
            )
        }

        is Page.Edit -> {
            // Edit sub-page: back returns to the shared list — unless the flow
            // was opened directly on this page, in which case back exits to the caller.
            BackHandler(onBack = { toList() })
            // The draft belongs to the page state, and each update replaces the page with a copy.
            val editing = p.draft
            GroupEditPage(
                group = editing, isNew = p.isNew, groups = groups, dishes = dishes,
                drinks = drinks, busy = busy, errorText = errorText,
                onBack = { toList() },
                onChange = { updated -> page = p.copy(draft = updated) },
                onAssign = { assignDraft ->
                    page = Page.Assign(assignDraft, isNew = p.isNew)
                },
                onSave = { group ->
                    openNormalized(onSave, onErrorShown, startedOnSubPage, onExit, pageState, group)
                },
                onRemove = { group ->
                    openGroup(onRemove, onErrorShown, startedOnSubPage, onExit, pageState, group)
                },
            )
        }

        is Page.Assign -> {
            // Assign sub-page: back returns to the edit page (dish assignment
            // → back to the editor) — unless opened directly on this page, in
            // which case back exits to the caller.
            val back = {
                if (startedOnSubPage) {
                    onExit()
                } else {
                    // The editor receives the current draft, so dish assignment changes made here
                    // carry back into it unsaved.
                    page = Page.Edit(p.draft, p.isNew)
                }
            }
            // System back clears the error and takes the same route as the page's own back action.
            BackHandler(onBack = {
                onErrorShown(); back()
            })
            val assignDraft = p.draft
            AssignPage(
                group = assignDraft, dishes = dishes, drinks = drinks, busy = busy, errorText = errorText,
                onBack = {
                    // Leaving the Assign sub-page: clear any inline write error
                    // so it doesn't leak onto the next page.
                    onErrorShown(); back()
                },
                onChange = { updated -> page = p.copy(draft = updated) },
                onUse = { group ->
                    if (SharedChoices.problem(group, groups) != null) {
                        // A group with a problem goes back to the editor, where its save shows it.
                        page = Page.Edit(group, p.isNew)
                    } else {
                        val saved = SharedChoices.normalize(group)
                        onSave(saved) {
                            // The inline error is cleared before leaving, on every save path.
                            onErrorShown()
                            if (startedOnSubPage) {
                                onExit()
                            } else {
                                // After saving, a new group returns to the list, while an existing
                                // group reopens the editor with the saved version as the draft.
                                page = if (p.isNew) Page.List else Page.Edit(saved, isNew = false)
                            }
                        }
                    }
                },
            )
        }
    }
}

// Screens for shared choice groups.

private fun currentPage(state: MutableState<Page>): Page {
    return state.value
}

private fun setPage(state: MutableState<Page>, page: Page) {
    state.value = page
}

/**
 * Runs [onSaved], then either closes the whole flow (when [closeFlow] is set) or
 * returns to the group list.
 */
private fun returnToList(onSaved: () -> Unit, closeFlow: Boolean, onClosed: () -> Unit, state: MutableState<Page>) {
    // onSaved runs first on both paths, so it also runs when the whole flow closes.
    onSaved()
    // Returning here keeps the page from being reset to List once the flow has closed.
    if (closeFlow) { onClosed(); return }
    setPage(state, Page.List)
}

/** Builds a new group from the chosen template and opens it in the editor. */
private fun editTemplate(
    onPicked: () -> Unit,
    words: TemplateWords,
    nameOf: () -> String,
    list: List<ChoiceDish>,
    state: MutableState<Page>,
    t: ChoiceTemplate,
) {
    onPicked()
    // nameOf() is read at pick time, not when the screen is built. The result is always marked
    // new.
    setPage(state, Page.Edit(SharedChoices.template(t, words, nameOf(), list), isNew = true))
}

/** Opens the normalised group; once done, returns to the list or closes the flow. */
private fun openNormalized(
    onOpen: (SharedGroup, () -> Unit) -> Unit,
    onBack: () -> Unit,
    closeFlow: Boolean,
    onClosed: () -> Unit,
    state: MutableState<Page>,
    g: SharedGroup,
) = onOpen(SharedChoices.normalize(g)) { returnToList(onBack, closeFlow, onClosed, state) }

/** Opens the group as it is; once done, returns to the list or closes the flow. */
private fun openGroup(
    onOpen: (SharedGroup, () -> Unit) -> Unit,
    onBack: () -> Unit,
    closeFlow: Boolean,
    onClosed: () -> Unit,
    state: MutableState<Page>,
    g: SharedGroup,
) = onOpen(g) { returnToList(onBack, closeFlow, onClosed, state) }

/**
 * When [opening], hands the normalised group to [onOpen]; otherwise opens it in the
 * editor, keeping the "new" flag of the current assign page.
 */
private fun chooseGroup(
    opening: Boolean,
    onOpen: (SharedGroup, () -> Unit) -> Unit,
    page: Page,
    onSaved: () -> Unit,
    onClosed: () -> Unit,
    state: MutableState<Page>,
    g: SharedGroup,
) {
    // Opening hands over the normalised group and, once done, runs onSaved then closes the flow;
    // it never returns to the list. The editor path requires the current page to be Page.Assign,
    // or the cast throws.
    if (opening) onOpen(SharedChoices.normalize(g)) { onSaved(); onClosed() }
    else setPage(state, Page.Edit(g, isNew = (page as Page.Assign).isNew))
}

// ── group list ─────────────────────────────────────────────────────────────

@Composable private fun GroupListPage(
    groups: List<SharedGroup>, dishes: List<ChoiceDish>, drinks: Boolean, words: TemplateWords, errorText: String?,
    header: (@Composable () -> Unit)?, onBack: () -> Unit, onDone: () -> Unit,
    onOpen: (SharedGroup) -> Unit, onTemplate: (ChoiceTemplate) -> Unit,
) {
    val palette = LocalLitePalette.current
    ChoicesPage(
        onBack, header = header, title = stringResource(R.string.lsc_title), problem = errorText,
        footer = { Btn(stringResource(R.string.lsc_done), onDone, Modifier.tag("lscDone")) },
    ) {
        // With no groups, only the empty text shows, but the templates below still appear.
        // The drinks flag decides whether usage counts dishes or drinks.
        groupListPage(groups, onOpen, palette, dishes, drinks, words, onTemplate)
    }
}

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
        Text(stringResource(R.string.lsc_empty), color = T.sub2, style = T.sub)
    } else {
        Card(padding = PaddingValues(0.dp)) {
            // Dividers go between rows only, never above the first.
            groups.forEachIndexed { i, g ->
                if (i > 0) Divider()
                // Test tags use the group name, so they stay unique only while group names differ.
                ChevronRow(onClick = { onTapGroup(g) }, modifier = Modifier.tag("lscGroup_${g.name}")) {
                    GroupBadge(g.kind)
                    Column(Modifier.weight(1f)) {
                        Text(g.name, color = palette.ink, style = T.rowTitle)
                        Text(groupLine(g, dishes, menuIsHome), color = T.muted, style = T.rowSub)
                    }
                    OriginTag(g)
                }
            }
        }
    }
    // Shown whether or not the list is empty, so a group can always be added.
    Text(stringResource(R.string.lsc_add_a_group), Modifier.padding(top = 6.dp), color = T.muted, style = T.tag)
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
    if (group.fromMenu) Tag(stringResource(R.string.lsc_on_menu), T.okBg, T.okInk, height = 22.dp)
    else Tag(stringResource(R.string.lsc_added_by_you), T.warnBg, T.warnInk, height = 22.dp)
}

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
    val palette = LocalLitePalette.current
    // Keyed on group.key so that opening another group hides problems again until its own save
    // attempt.
    var tried by remember(group.key) { mutableStateOf(false) }
    // Keyed on group.key, so opening another group starts with its options folded to the first
    // rows again.
    val expanded = remember(group.key) { mutableStateOf(false) }
    val confirmRemove = remember { mutableStateOf(false) }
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

    // Save sets tried and re-checks the current group itself, because problem is still null until
    // tried is set. A local problem takes precedence over the caller's errorText.
    ChoicesPage(
        onBack = onBack,
        title = group.name.ifBlank { stringResource(R.string.lsc_group_name) },
        topTrailing = { OriginTag(group) },
        problem = problem?.let { problemText(it) } ?: errorText,
        footer = {
            Btn(saveLabel, onClick = { tried = true; if (SharedChoices.problem(group, groups) == null) onSave(group) },
                modifier = Modifier.tag("lscSave"), busy = busy)
            if (!isNew) {
                // Only an existing group can be removed; a new one has nothing stored yet.
                Spacer(Modifier.height(6.dp))
                Btn(stringResource(R.string.lsc_remove_group), onClick = { confirmRemove.value = true },
                    modifier = Modifier.tag("lscRemoveGroup"), kind = BtnKind.Danger,
                    icon = Icons.Outlined.Delete)
            }
        },
    ) {
        GroupEditPageContent(group, onChange, palette, expanded, onAssign, usedBy, drinks, dishes)
    }

    // Confirming closes the dialog before onRemove runs; dismissing or cancelling only closes it.
    if (confirmRemove.value) {
        AlertDialog(
            onDismissRequest = { confirmRemove.value = false },
            text = { removeConfirmText(group) },
            confirmButton = { removeConfirmButtons(onRemove, group, confirmRemove, palette) },
            dismissButton = { removeCancelButton(confirmRemove) },
        )
    }
}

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
    state: MutableState<Boolean>,
    onUsedBy: (SharedGroup) -> Unit,
    usageCount: Int,
    drinks: Boolean,
    dishes: List<ChoiceDish>,
) {
    Field(
        group.name,
        { renameGroup(onChange, group, it) },
        stringResource(R.string.lsc_group_name),
        Modifier.tag("lscGroupName"),
    )
    Card {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both chips take weight 1f, so they split the row equally.
            Chip(
                stringResource(R.string.lsc_pick_one),
                group.kind == GroupKind.One,
                { setKindOne(onChange, group) },
                Modifier.weight(1f).tag("lscKindOne"),
                minHeight = 40.dp,
            )
            Chip(
                stringResource(R.string.lsc_pick_many),
                group.kind == GroupKind.Many,
                { setKindMany(onChange, group) },
                Modifier.weight(1f).tag("lscKindMany"),
                minHeight = 40.dp,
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
                    { setMinCount(onChange, group, it) },
                    "lscMin",
                )
                Text(stringResource(R.string.lsc_to), color = palette.ink, style = T.rowTitle)
                // With 4 named options this offers 1 to 4. With no named options it still offers
                // 1.
                NumberPick(
                    group.max,
                    (1..top).toList(),
                    { it.toString() },
                    { setMaxCount(onChange, group, it) },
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
                    { toggleRequired(onChange, group) },
                    stringResource(R.string.lsc_must_pick),
                    Modifier.tag("lscMustPick"),
                )
            }
        }
    }
    Card(padding = PaddingValues(12.dp, 4.dp)) {
        groupEditOptions(group, state, onChange, palette)
    }
    Card(padding = PaddingValues(0.dp)) {
        ChevronRow({ onUsedBy(group) }, Modifier.tag("lscUsedBy")) {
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

/** Replaces the option at [index] and reports the changed group. */
internal fun setOption(onChange: (SharedGroup) -> Unit, group: SharedGroup, index: Int, option: SharedOption) =
    onChange(group.copy(options = group.options.mapIndexed { i, o -> if (i == index) option else o }))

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
        else group.options.indices.take(SHOWN_OPTIONS)
    shown.forEach { i ->
        if (i > 0) Divider()
        OptionRow(
            index = i,
            o = group.options[i],
            canInclude = group.kind == GroupKind.Many,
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
    if (group.options.size > SHOWN_OPTIONS) {
        Divider()
        // The label names what the press does: "more" while collapsed,
        // "show less" once expanded.
        val toggleLabel = if (expanded.value) {
            stringResource(R.string.lsc_show_less)
        } else {
            // The count is the number of hidden rows, for example 9 options shows "more" with 3.
            stringResource(R.string.lsc_more, group.options.size - SHOWN_OPTIONS)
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
                style = T.rowTitle,
            )
        }
    }
    Divider()
    Btn(
        text = stringResource(R.string.lsc_add_option),
        onClick = remember(group, expanded, onChange) {
            {
                // A group holds at most 30 options.
                if (group.options.size < SharedChoices.MAX_OPTIONS) {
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
        style = T.sub,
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

/**
 * Chip shows the current value and opens a menu of values; an empty list gives an empty menu.
 */
@Composable
private fun NumberPick(value: Int, values: List<Int>, label: @Composable (Int) -> String, onPick: (Int) -> Unit, tag: String) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        Chip(label(value), true, { expanded = true }, Modifier.tag(tag), minHeight = 40.dp)
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before reporting its pick. Item tags append the value,
            // e.g. tag "qty" and 3 give "qty_3".
            values.forEach { n -> DropdownMenuItem(text = { Text(label(n), style = T.chip) }, onClick = { expanded = false; onPick(n) }, modifier = Modifier.tag("${tag}_$n")) }
        }
    }
}

@Composable
private fun OptionRow(
    index: Int,
    o: SharedOption,
    canInclude: Boolean,
    onChange: (SharedOption) -> Unit,
    onRemove: () -> Unit,
) {
    val p = LocalLitePalette.current
    // The test tags are keyed by position, not by option.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).tag("lscOption_$index")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OptionDot(index, o.included)
            Field(o.name, { optionRowNameChanged(onChange, o, it) }, stringResource(R.string.lsc_option_name),
                Modifier.weight(1f), height = 44.dp, style = T.rowTitle)
            // Included options get no price field, so their stale text cannot be edited.
            if (!o.included) PriceBox(o.priceText, { optionRowDetailChanged(onChange, o, it) }, width = 80.dp)
            val removeDesc = stringResource(R.string.lsc_remove)
            Box(
                Modifier.size(32.dp).clip(CircleShape)
                    .clickable(onClick = onRemove)
                    .semantics { contentDescription = removeDesc },
                Alignment.Center,
            ) { Icon(Icons.Filled.Close, null, Modifier.size(18.dp), tint = T.muted) }
        }
        // Without canInclude there is no toggle, and an option that is already included cannot be
        // un-included from this row.
        if (canInclude) {
            // A priced, non-included option hides the "free always" tag
            val price = if (o.included) null else SharedChoices.parsePrice(o.priceText)
            // The tag is hidden only for a positive price, so "2.50" hides it while a blank,
            // unparseable, zero or negative price keeps it visible. Included options skip parsing
            // and always show it.
            if (!(price != null && price.signum() > 0)) {
                Row(Modifier.padding(start = 38.dp, top = 4.dp), horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top) {
                    // Toggling clears priceText, so an option switched back to priced starts with
                    // an empty price rather than the old one.
                    Tag(
                        stringResource(R.string.lsc_free_always),
                        if (o.included) T.okBg else GreyBg,
                        if (o.included) T.okInk else GreyInk,
                        Modifier.clickable { optionRowIncludeToggled(onChange, o) }.tag("lscIncluded_$index"),
                        26.dp,
                    )
                }
            }
        }
    }
}

// The option row edit callbacks and the assign-page screen of SharedChoicesScreens.
// Declared elsewhere in SharedChoicesScreens and used here: dishCountText, applySectionUse and
// AssignDishRows.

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
    errorText: String?,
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
        problem = errorText,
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
                        Text(name, style = T.rowTitle, color = palette.ink)
                        var detail = dishCountText(use.dishes.size, drinks)
                        // The left-out count is added only when positive, wrapping the dish-count
                        // text with that count.
                        if (use.leftOut > 0) detail = stringResource(R.string.lsc_left_out, detail, use.leftOut)
                        Text(
                            detail,
                            style = T.rowSub,
                            color = T.muted,
                        )
                    }
                    Toggle(
                        on = use.on,
                        onToggle = remember(onChange, group, dishes, use) {
                            { applySectionUse(onChange, group, dishes, use) }
                        },
                        label = name,
                    )
                }
            }
        }
        // Dishes of every section switched on
        val tagged = sections.filter { it.on }.flatMap { it.dishes }
        // With no section switched on, the dish card is left out entirely.
        if (tagged.isNotEmpty()) {
            Card(padding = PaddingValues(start = 14.dp, top = 2.dp, end = 4.dp, bottom = 2.dp)) {
                AssignDishRows(tagged, group, onChange, palette)
            }
        }
        Spacer(Modifier.width(1.dp))
    }
}

/** Turns a whole section on or off for the group and reports the changed group. */
private fun applySectionUse(
  onChange: (SharedGroup) -> Unit,
  group: SharedGroup, allDishes: List<ChoiceDish>, use: SectionUse,
) {
  // Passes the opposite of use.on, so the section flips away from the state the row reported.
  onChange(SharedChoices.setSection(group, allDishes, use.section, !use.on))
}

/** The assignable dish rows: name and section beside a checkbox, separated by dividers. */
@Composable private fun ColumnScope.AssignDishRows(
  allDishes: List<ChoiceDish>, group: SharedGroup,
  onChange: (SharedGroup) -> Unit, palette: LitePalette,
) {
  allDishes.forEachIndexed { i, dish ->
    if (i > 0) Divider()
    Row(
      Modifier.fillMaxWidth().heightIn(min = 52.dp).tag("lscDish_" + dish.name),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weight takes the leftover width, keeping the checkbox at the row's end.
      Column(Modifier.weight(1f)) {
        Text(dish.name, color = palette.ink, style = T.rowTitle)
        // Dishes with no section show just the name line.
        if (dish.section.isNotEmpty())
          Text(dish.section, color = T.muted, style = T.rowSub)
      }
      // Membership is matched by key, not by the displayed name.
      val checked = group.dishKeys.contains(dish.key)
      Check(checked, { onChange(SharedChoices.toggleDish(group, dish.key)) }, dish.name)
    }
  }
}

