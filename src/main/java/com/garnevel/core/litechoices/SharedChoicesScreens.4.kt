package com.garnevel.core.litechoices

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garnevel.core.liteui.LocalLitePalette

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
    groups: List<SharedGroup>, dishes: List<ChoiceDish>, drinks: Boolean, words: TemplateWords, errorText: String,
    header: (@Composable () -> Unit)?, onBack: () -> Unit, onDone: () -> Unit,
    onOpen: (SharedGroup) -> Unit, onTemplate: (ChoiceTemplate) -> Unit,
) {
    val palette = LocalLitePalette.current
    ChoicesPage(
        onBack, header = header, title = stringResource(R.string.lsc_title), errorText = errorText,
        footer = { Btn(stringResource(R.string.lsc_done), onDone, Modifier.tag("lscDone")) },
    ) {
        // With no groups, only the empty text shows, but the templates below still appear.
        if (groups.isEmpty()) Text(stringResource(R.string.lsc_empty)) else groups.forEach { g ->
            BodyPanel(stringResource(R.string.lsc_name, g.label)) { SharedChoices.summary(dishes, g).forEach { BodyText(it) } }
            Btn(stringResource(R.string.lsc_edit), { onOpen(g) }, Modifier.padding(top = 8.dp).tag("lscEdit"))
        }
        SectionTitle(stringResource(R.string.lsc_templates_title))
        Text(stringResource(R.string.lsc_templates_hint), color = palette.textDim)
        // The drinks flag decides which category's templates are offered.
        ChoiceTemplates.forCategory(drinks, words).forEach { t ->
            Btn(t.label, { onTemplate(t) }, Modifier.padding(top = 8.dp).tag("lscTemplate"))
        }
    }
}
