package com.garnevel.core.litechoices

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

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
    var page by remember(start) { mutableStateOf<Page>(initialPage) }

    // True when the flow was opened directly on a sub-page (Edit/Assign).
    // Back then means "abandon this shared page and return to the caller" —
    // NOT "fall back to the shared list", which is an internal destination the
    // user never opened.
    val startedOnSubPage = start != SharedStart.List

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
                errorText = errorText, listHeader = listHeader,
                onBackToMenu = onExit, onExit = onExit,
                onEditGroup = { g ->
                    // A saved group → open the edit page.
                    onErrorShown()
                    page = Page.Edit(g, isNew = false)
                },
                onApplyTemplate = { tpl ->
                    onErrorShown()
                    val key = newKey()
                    val applied = ChoiceUtils.applyTemplate(
                        tpl, key, words.nameCopy(tpl), excludeKeys = emptySet(),
                    )
                    if (applied.rules.isEmpty()) {
                        // A template with no rules starts a new group with no dishes assigned.
                        page = Page.Edit(SharedGroup(applied, emptySet(), 0), isNew = true)
                    } else {
                        // This is every dish key; it is only used when no dish is eligible for the
                        // applied template.
                        val unassigned = dishes.map { it.key }.toSet()
                        val eligible = dishes.filter { d ->
                            GroupApplicability.structurallyEligible(applied, d.choiceRuleKeys, d.categoryId)
                        }.map { it.key }.toSet()
                        // Dishes the template structurally fits are preselected; if none fit,
                        // every dish is. For example, with 5 dishes and 2 eligible, 2 are
                        // preselected; with 0 eligible, all 5 are.
                        val defaultDishKeys = (if (eligible.isNotEmpty()) eligible else unassigned).toList()
                        page = Page.Edit(SharedGroup(applied, defaultDishKeys.toSet(), 0), isNew = true)
                    }
                },
            )
        }

        is Page.Edit -> {
            // Edit sub-page: back returns to the shared list — unless the flow
            // was opened directly on this page, in which case back exits to the caller.
            BackHandler(onBack = { toList() })
            // The draft belongs to the page state, and each update replaces the page with a copy.
            val editing = p.draft
            GroupEditPage(
                draft = editing, isNew = p.isNew, allGroups = groups, dishes = dishes,
                drinks = drinks, busy = busy, errorText = errorText,
                onBackToList = { toList() },
                onUpdateDraft = { updated -> page = p.copy(draft = updated) },
                onAssign = { assignDraft ->
                    page = Page.Assign(assignDraft, isNew = p.isNew)
                },
                onSave = { group ->
                    onSave(group) { toList() }
                },
                onRemove = { group ->
                    onRemove(group) { toList() }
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
                draft = assignDraft, dishes = dishes, drinks = drinks, busy = busy, errorText = errorText,
                onBackToList = {
                    // Leaving the Assign sub-page: clear any inline write error
                    // so it doesn't leak onto the next page.
                    onErrorShown(); back()
                },
                onUpdateDraft = { updated -> page = p.copy(draft = updated) },
                onSave = { group ->
                    onSave(group) {
                        // The inline error is cleared before leaving, on every save path.
                        onErrorShown()
                        if (startedOnSubPage) {
                            onExit()
                        } else {
                            // After saving, a new group returns to the list, while an existing
                            // group reopens the editor with the saved version as the draft.
                            page = if (p.isNew) Page.List else Page.Edit(group, isNew = false)
                        }
                    }
                },
            )
        }
    }
}
