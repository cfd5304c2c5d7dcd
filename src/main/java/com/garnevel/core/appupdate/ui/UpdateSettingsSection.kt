package com.garnevel.core.appupdate.ui

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.R
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateStatus
import com.garnevel.core.appupdate.UpdateUiState
import com.garnevel.core.appupdate.describeUpdateFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Version and update controls for the settings screen.
 *
 * Without [UpdateController.selfUpdates] only the installed version is shown. Otherwise a
 * "Check for update" button calls [UpdateController.refresh] and shows the result inline;
 * failures are described via [describeUpdateFailure]. While offline the check button is
 * disabled and an offline notice is shown. While an update is available or in progress an
 * "Update now" button shows the update state as its label; it is enabled when available or failed.
 */
@Composable
fun UpdateSettingsSection(
    controller: UpdateController,
    installedVersion: String,
    online: Boolean,
    modifier: Modifier = Modifier,
    /**
     * `true` for a single row with the version, the status text and an outlined check
     * button; `false` for the stacked layout.
     */
    compact: Boolean = false,
) {
    // Without self-updates only the installed version string is shown.
    if (!controller.selfUpdates) {
        // The compact row uses the larger title style with the default color to match its version
        // line.
        val versionStyle = if (compact) MaterialTheme.typography.titleSmall
        else MaterialTheme.typography.bodySmall
        val versionColor =
            if (compact) Color.Unspecified else MaterialTheme.colorScheme.onSurfaceVariant
        Text(
            installedVersion,
            style = versionStyle,
            color = versionColor,
            modifier = modifier.fillMaxWidth().updateTestTag("settingsVersion"),
        )
        // The remembered state below is composed only when self-updates exist.
        return
    }
    // Result of the last manual check (or its failure), shown inline.
    val statusMessage = rememberSaveable { mutableStateOf("") }
    // rememberSaveable keeps the open sheet and the last status across configuration changes.
    val showSheet = rememberSaveable { mutableStateOf(false) }
    // Checks launched here are cancelled when this section leaves the composition.
    val scope = rememberCoroutineScope()
    // These strings are resolved during composition because stringResource cannot be called from
    // inside the coroutine. Formatted messages use context.getString there instead.
    val checkFailed = stringResource(R.string.appupdate_check_failed)
    val upToDateMessage = stringResource(R.string.appupdate_up_to_date)
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED, so state may lag until the screen is
    // visible again.
    val state by controller.state.collectAsStateWithLifecycle()

    // Runs a manual update check and stores its outcome in statusMessage.
    val runRefresh: () -> Unit = {
        scope.launch {
            // statusMessage is written only after refresh returns or throws, so a previous result
            // stays visible while a check runs.
            statusMessage.value =
                try {
                    val status = controller.refresh()
                    // Used as an expression, this when must cover every UpdateStatus subtype. A
                    // new subtype needs its own branch here.
                    when (status) {
                        is UpdateStatus.UpToDate -> upToDateMessage
                        is UpdateStatus.Optional ->
                            context.getString(
                                R.string.appupdate_optional_available,
                                status.manifest.versionName,
                            )
                        is UpdateStatus.Required ->
                            context.getString(
                                R.string.appupdate_required_available,
                                status.manifest.versionName,
                            )
                    }
                } catch (t: Throwable) {
                    // Coroutine cancellation, such as the composition leaving and cancelling
                    // scope, must propagate and not be shown as a failed check.
                    if (t is CancellationException) throw t
                    Log.w("AppUpdate", "manual update check failed", t)
                    // The reason is derived from the throwable and the manifest URL. A blank
                    // reason falls back to the generic failure text on the next line.
                    val reason = describeUpdateFailure(t, controller.manifestUrl)
                    if (reason.isBlank()) checkFailed
                    else context.getString(R.string.appupdate_check_failed_reason, reason)
                }
        }
    }

    Column(modifier.fillMaxWidth()) {
        if (compact) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the text column the leftover width, so the button keeps its
                // size beside long version strings.
                Column(Modifier.weight(1f)) {
                    Text(installedVersion, style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.updateTestTag("settingsVersion"))
                    // The check result takes precedence over the offline note.
                    val note = statusMessage.value.ifEmpty {
                        // With no check result and online, the note is empty, so no text line is
                        // shown.
                        if (online) "" else
                            stringResource(R.string.appupdate_offline_notice)
                    }
                    if (note.isNotEmpty()) {
                        // The status test tag is applied only to a real check result, never to the
                        // offline notice.
                        Text(note, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.then(
                                if (statusMessage.value.isNotEmpty())
                                    Modifier.updateTestTag("settingsUpdateStatus")
                                else Modifier))
                    }
                }
                // Disabled while offline.
                OutlinedButton(
                    onClick = runRefresh,
                    enabled = online,
                    modifier = Modifier.height(48.dp).updateTestTag("settingsCheckUpdate"),
                ) { Text(stringResource(R.string.appupdate_check)) }
            }
        } else {
            Text(
                installedVersion,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.updateTestTag("settingsVersion"),
            )
            // Disabled while offline.
            Button(
                onClick = runRefresh,
                enabled = online,
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(top = 8.dp)
                        .height(48.dp)
                        .updateTestTag("settingsCheckUpdate"),
            ) { Text(stringResource(R.string.appupdate_check)) }
            // Offline notice.
            if (!online) {
                Text(
                    stringResource(R.string.appupdate_offline_notice),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Unlike the compact row, this layout can show the offline notice and the last check
            // result together.
            if (statusMessage.value.isNotEmpty()) {
                Text(
                    statusMessage.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp).updateTestTag("settingsUpdateStatus"),
                )
            }
        }
        // "Update now" is shown while an update is available or in progress; its label
        // follows the update state.
        val label =
            when (val s = state) {
                is UpdateUiState.Available -> stringResource(R.string.appupdate_update_now)
                is UpdateUiState.Downloading ->
                    stringResource(R.string.appupdate_downloading, s.percent)
                is UpdateUiState.Installing -> stringResource(R.string.appupdate_installing)
                is UpdateUiState.Error -> stringResource(R.string.appupdate_retry)
                is UpdateUiState.Idle -> null
            }
        // A null label means Idle, and then no "Update now" button is shown.
        if (label != null) {
            Button(
                onClick = { showSheet.value = true },
                enabled = state is UpdateUiState.Available || state is UpdateUiState.Error,
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(top = 8.dp)
                        .height(48.dp)
                        .updateTestTag("settingsUpdateNow"),
            ) {
                // Single line; long labels end in an ellipsis.
                Text(
                    label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    if (showSheet.value) {
        // The lambda clears showSheet, which removes the sheet from composition.
        UpdateSheet(controller, { showSheet.value = false })
    }
}
