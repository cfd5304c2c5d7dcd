package com.garnevel.core.setupui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The full setup screen layout: code entry area, banners and progress indicator.
// Members used here but declared elsewhere in this file:
// @Composable private fun FullSetupCodeDetails(state: SetupUiState, onRetry: () -> Unit, stillWaiting: Boolean, modifier: Modifier)
// @Composable private fun FullSetupCodeAction(state: SetupUiState, onPrimaryAction: () -> Unit, pair: Pair<String, String>?, modifier: Modifier)
// @Composable fun FullSetupCodeCells(provisionUrl: String, onCodeSubmit: (String) -> Unit, showError: Boolean, enabled: Boolean, onRetry: () -> Unit)
// @Composable fun FullSetupBanner(title: String, body: String, highlighted: Boolean) -- highlighted has a default value
// @Composable fun fullSetupError(error: String): String
private val FullTeal = Color(0xFF00977D)
private val FullInk = Color(0xFF10201C)

@Composable private fun FullSetupCodeLayout(
    expanded: Boolean, topAction: @Composable () -> Unit, state: SetupUiState,
    onCodeSubmit: (String) -> Unit, pair: Pair<String, String>?, onRetry: () -> Unit,
    stillWaiting: Boolean,
    leadingIcon: (@Composable () -> Unit)? = null,
    onPrimaryAction: () -> Unit,
    m: Modifier,
) {
    Box(m.fillMaxHeight()) {
        // When expanded, the top action is pinned to the top-right corner of the Box, outside the
        // scrolling column, so it stays in place while content scrolls. When compact, it sits as
        // the first row inside the column.
        if (expanded) {
            Box(Modifier.align(Alignment.TopEnd).padding(32.dp)) { topAction() }
        }
        Column(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .then(if (expanded) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                .padding(if (expanded) 48.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Compact counterpart of the pinned top action; only one of the two placements ever
            // renders.
            if (!expanded) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) { topAction() }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                if (leadingIcon != null) leadingIcon()
                else Icon(Icons.Default.Storefront, null, Modifier.size(48.dp), tint = FullTeal)
                Text(stringResource(R.string.fullsetup_title), color = FullInk, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineLarge)
            }
            Text(stringResource(R.string.fullsetup_enter), color = FullInk, style = MaterialTheme.typography.bodyLarge)
            // Code entry is hidden while local completion is pending; only the details panel
            // renders below in that state.
            if (!state.localCompletionPending) FullSetupCodeCells(
                provisionUrl = state.provisionUrl,
                onCodeSubmit = onCodeSubmit,
                showError = pair != null || state.error == "no-code" || state.error == "code-rejected",
                enabled = !state.busy,
                onRetry = onRetry,
            )
            // Only one banner shows, chosen by priority: network retry, then still waiting, then
            // the pair message, then any non-blank error.
            if (state.networkRetryAvailable) FullSetupBanner(stringResource(R.string.fullsetup_connection_title), stringResource(R.string.fullsetup_still_body))
            else if (stillWaiting) FullSetupBanner(stringResource(R.string.fullsetup_still_title), stringResource(if (state.busy) R.string.fullsetup_active_retry_body else R.string.fullsetup_still_body))
            else if (pair != null) FullSetupBanner(pair.first, pair.second, true)
            else if (state.error.isNotBlank()) FullSetupBanner(
                stringResource(when {
                    state.error == "unreachable" -> R.string.fullsetup_connection_title
                    // A parseable retry delay gets the wait title. "unreachable" is tested first,
                    // so it always gets the connection title.
                    SetupCodeErrors.retryAfterSec(state.error) != null -> R.string.fullsetup_wait_title
                    // These two codes also mark the code cells as errored and highlight the
                    // banner, matching showError above.
                    state.error == "no-code" || state.error == "code-rejected" -> R.string.fullsetup_check_code
                    else -> R.string.fullsetup_problem_title
                }),
                fullSetupError(state.error), state.error == "no-code" || state.error == "code-rejected",
            )
            // While busy, the cells are also disabled, so the bar replaces further input.
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth(), color = FullTeal, trackColor = FullTeal.copy(alpha = 0.16f))
            val codeContent: @Composable (Modifier) -> Unit = { modifier -> FullSetupCodeDetails(state, onRetry, stillWaiting, modifier) }
            val actionContent: @Composable (Modifier) -> Unit = { modifier -> FullSetupCodeAction(state, onPrimaryAction, pair, modifier) }
            if (state.localCompletionPending) codeContent(Modifier.fillMaxWidth())
            else if (pair != null && expanded) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    actionContent(Modifier.weight(1f))
                    codeContent(Modifier.weight(1f))
                }
            } else {
                codeContent(Modifier.fillMaxWidth())
                actionContent(Modifier.fillMaxWidth())
            }
            Text(
                stringResource(R.string.fullsetup_backoffice_hint),
                color = Color(0xFF587068),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
