/*
 * Renders a cashier sync status strip from a CashierSyncUiState, choosing background color and
 * title by priority, with holdingPin overriding the phase. A retry button wired to onRetry, and a
 * selectable failure detail, appear only in failed states; the detail text comes from the
 * LocalDiagnosticPresenter composition local. The progress bar follows state.running rather than
 * the phase. The panel holds no state of its own, so callers update it by recomposing with a new
 * state.
 */
package com.garnevel.core.posui.cashier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garnevel.core.posui.DiagnosticSource
import com.garnevel.core.posui.LocalDiagnosticPresenter
import com.garnevel.core.posui.R
import com.garnevel.core.posui.automationId

/**
 * 收银同步状态面板，阶段为 Hidden 时不显示。
 */
@Composable
fun CashierSyncPanel(
    state: CashierSyncUiState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning here, before any theme, resource or composition-local read, means a hidden panel
    // composes nothing at all.
    if (state.phase == CashierSyncPhase.Hidden) return

    // holdingPin is checked first, so a pin hold shows primaryContainer even when the phase is
    // Failed.
    val container = when {
        state.holdingPin -> MaterialTheme.colorScheme.primaryContainer
        state.phase == CashierSyncPhase.Failed -> MaterialTheme.colorScheme.errorContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    // Uses the same priority as the color: holdingPin, then Syncing, then Failed, then Done. For
    // example, Done with itemCount 5 uses the count string, while null or 0 falls to the plain
    // done string.
    val title = when {
        state.holdingPin -> stringResource(R.string.cashier_sync_hold_pin)
        state.phase == CashierSyncPhase.Syncing -> stringResource(R.string.cashier_sync_running)
        state.phase == CashierSyncPhase.Failed -> stringResource(R.string.cashier_sync_failed)
        // The null check lets itemCount be used as a non-null Int for both the comparison and the
        // format argument.
        state.itemCount != null && state.itemCount > 0 ->
            stringResource(R.string.cashier_sync_done_count, state.itemCount)
        else -> stringResource(R.string.cashier_sync_done)
    }
    Surface(
        modifier = modifier.fillMaxWidth().automationId("cashierSyncPanel"),
        color = container,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title the leftover row width, so the retry button keeps its
                // natural size; long titles wrap to two lines and are then ellipsized.
                Text(
                    title,
                    modifier = Modifier.weight(1f).automationId("cashierSyncStatus"),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Retry is withheld during a pin hold even after a failure, matching the title,
                // which then shows the pin message.
                if (state.phase == CashierSyncPhase.Failed && !state.holdingPin) {
                    Button(onClick = onRetry, modifier = Modifier.automationId("btnCashierSyncRetry")) {
                        Text(stringResource(R.string.cashier_sync_retry))
                    }
                }
            }
            // This check ignores holdingPin, so a failure detail can still appear under the
            // pin-hold title.
            if (state.phase == CashierSyncPhase.Failed && state.failure != null) {
                val presenter = LocalDiagnosticPresenter.current
                // If no presenter is provided, presented is null and the detail text is skipped.
                val presented = presenter?.invoke("", DiagnosticSource.General, state.failure)
                val detail = presented?.detail
                if (!detail.isNullOrBlank()) {
                    // SelectionContainer lets the cashier select and copy the diagnostic text.
                    SelectionContainer {
                        Text(
                            detail,
                            modifier = Modifier
                                .padding(top = 4.dp)
                                .automationId("cashierSyncDetail"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The progress bar depends only on running, not on phase, so it shows in any visible
            // phase where the caller sets running.
            if (state.running) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .automationId("cashierSyncProgress"),
                )
            }
        }
    }
}
