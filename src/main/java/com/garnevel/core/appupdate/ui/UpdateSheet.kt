/*
 * Shows an app-update prompt as a modal bottom sheet driven by an UpdateController's state flows.
 * The composable collects the controller's state, pending manifest and remaining-later count,
 * renders the release notes from the manifest, then picks one of three action areas: download
 * progress, an installing message with Close, or Later/Update buttons with an optional error line.
 * Starting an update takes two steps through a local confirm flag: the sheet's main button only
 * raises the flag, and the dialog's confirm button clears it and calls the update action. Closing
 * the sheet is left to the caller through onDismiss.
 */
package com.garnevel.core.appupdate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.R
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateUiState
import com.garnevel.core.designsystem.components.AlertDialog

/**
 * Update prompt as a **bottom sheet** over the current screen: release notes → Update Now
 * (behind a confirm dialog, with inline progress) → Error + Retry.
 *
 * Renders nothing (and composes nothing) for consumers that don't self-update, or when there is
 * no pending manifest.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateSheet(
    controller: UpdateController,
    onDismiss: () -> Unit,
    reminder: Boolean = false,
) {
    // This return comes before any flow is collected or state is remembered, so a consumer that
    // doesn't self-update sets up none of the collectors below.
    if (!controller.selfUpdates) return

    // These three flows are collected with lifecycle awareness, so they stop updating while the
    // host lifecycle is below STARTED.
    val state by controller.state.collectAsStateWithLifecycle()
    val manifest by controller.pendingManifest.collectAsStateWithLifecycle()
    val latersLeft by controller.latersLeft.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Supplies the update and help callbacks used by the confirm dialog and the help button at the
    // end.
    val actions = rememberUpdateActions(controller)
    // Skipping the partial state makes the sheet open straight to full height, with no half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The flag lives outside the sheet content so that the confirm dialog further down can be
    // composed next to the sheet rather than inside it.
    var confirmUpdate by remember { mutableStateOf(false) }

    // A null manifest returns here, after the remember calls, so it also hides the confirm dialog
    // even when the flag is still set. The local m is non-null, so later reads need no further
    // null checks.
    val m = manifest ?: return
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.updateTestTag("updateSheet"),
        sheetState = sheetState,
    ) {
        // The inset paddings sit before verticalScroll and the content padding after it, so the
        // scrolled content stays above the navigation bar and keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.appupdate_available_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // The label is read from the package manager on every recomposition and is passed to
            // the later note below.
            val appLabel = context.applicationInfo.loadLabel(context.packageManager).toString()
            Text(
                appLabel,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                stringResource(R.string.appupdate_version_label, m.versionName),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp).updateTestTag("updateSheetVersion"),
            )
            // One "- item" row per note line (blank lines dropped).
            val notes = (m.notes ?: "").lines().map { it.trim() }.filter { it.isNotEmpty() }
            // Notes "Fixes\n\n  Faster sync " give two rows, "- Fixes" and "- Faster sync". Null
            // or all-blank notes give an empty list, which skips both the divider and the heading.
            if (notes.isNotEmpty()) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
                Text(stringResource(R.string.appupdate_whats_new), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                notes.forEach { line ->
                    Text(
                        "- $line",
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // The state is matched through the local s because a delegated property can't be
            // smart-cast. That lets the branches read percent and message directly.
            when (val s = state) {
                is UpdateUiState.Downloading -> {
                    Text(
                        stringResource(R.string.appupdate_downloading, s.percent),
                        modifier = Modifier.padding(top = 24.dp).updateTestTag("updateSheetProgress"),
                    )
                    // The percent is scaled into the 0 to 1 range the indicator expects, so 45
                    // becomes 0.45.
                    LinearProgressIndicator(
                        progress = { s.percent / 100f },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                }
                is UpdateUiState.Installing -> {
                    Text(
                        stringResource(R.string.appupdate_installing),
                        modifier = Modifier.padding(top = 24.dp).updateTestTag("updateSheetProgress"),
                    )
                    // While installing, Close is the only action, and it calls the same onDismiss
                    // as a swipe. Later and Update are not offered in this state.
                    TextButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                            .heightIn(min = 48.dp)
                            .updateTestTag("btnUpdateClose"),
                    ) { Text(stringResource(R.string.appupdate_close)) }
                }
                else -> {
                    // Remaining "later" chances, with the real app name. Skipped when the update
                    // is required.
                    if (!controller.isRequired(m)) {
                        UpdateLatersNote(reminder, latersLeft, appLabel, Modifier.padding(top = 20.dp))
                    }
                    if (s is UpdateUiState.Error) {
                        // A failed update shows the actual reason.
                        Text(
                            stringResource(R.string.appupdate_failed, s.message),
                            modifier = Modifier.padding(top = 16.dp).updateTestTag("updateSheetError"),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            maxLines = 6,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Both buttons have weight 1f, so each takes half of the row width left after
                    // the 12dp gap.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Later only calls onDismiss, the same callback as swiping the
                        // sheet away.
                        TextButton(
                            onClick = onDismiss,
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 52.dp)
                                .updateTestTag("btnUpdateLater"),
                        ) { Text(stringResource(R.string.appupdate_later)) }
                        // In the Error state this button reads Retry and is tagged btnUpdateRetry.
                        // In every other state it reads Update Now. Either way it only opens the
                        // dialog.
                        Button(
                            // The update itself starts only from the confirm dialog below.
                            onClick = { confirmUpdate = true },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 52.dp)
                                .updateTestTag(if (s is UpdateUiState.Error) "btnUpdateRetry" else "btnUpdateNow"),
                        ) { Text(stringResource(if (s is UpdateUiState.Error) R.string.appupdate_retry else R.string.appupdate_update_now)) }
                    }
                }
            }

            // The help button is outside the when block, so it shows in every state.
            UpdateHelpButton(actions.help)
        }
    }

    // The dialog is composed after the sheet rather than inside it. Tapping outside the dialog or
    // pressing Cancel only clears the flag and leaves the sheet open.
    if (confirmUpdate) {
        // Confirm clears the flag before it calls actions.update(), so the dialog closes in the
        // same click and won't reappear when the state moves to Downloading.
        AlertDialog(
            onDismissRequest = { confirmUpdate = false },
            title = { Text(stringResource(R.string.appupdate_confirm_title)) },
            text = { Text(stringResource(R.string.appupdate_confirm_body)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmUpdate = false
                        actions.update()
                    },
                    modifier = Modifier.updateTestTag("btnUpdateConfirm"),
                ) { Text(stringResource(R.string.appupdate_update_now)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmUpdate = false },
                    modifier = Modifier.updateTestTag("btnUpdateCancel"),
                ) { Text(stringResource(R.string.appupdate_cancel)) }
            },
        )
    }

}
