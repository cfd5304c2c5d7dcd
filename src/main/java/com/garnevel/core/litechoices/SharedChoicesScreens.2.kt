package com.garnevel.core.litechoices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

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
    Card(modifier.tag("lscMenuEntry"), contentPadding = PaddingValues(0.dp)) {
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
