/*
 * Shows the running app version and, when the controller allows self-updates, runs an update check
 * and shows its outcome. Both composables keep the same local state: a request counter, a checking
 * flag and an error text. Raising the counter restarts a LaunchedEffect that calls
 * controller.refresh(), and that effect clears the flag or records an error only while the counter
 * still holds the value it started with, so a superseded check cannot overwrite a newer one. When
 * a check finishes without error and pendingManifest is non-null, UpdateSheet is shown; otherwise
 * an AlertDialog shows progress, the failure reason or the up-to-date text. CountUpdateBadge
 * controls its own dialog, while CountUpdateDialog is opened and closed by its caller through open
 * and onDismissRequest.
 */
package com.garnevel.count.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateUiState
import com.garnevel.core.appupdate.describeUpdateFailure
import com.garnevel.core.appupdate.ui.UpdateSheet
import com.garnevel.core.designsystem.components.AlertDialog
import com.garnevel.core.designsystem.components.rememberAppVersionLabel
import com.garnevel.count.R
import com.garnevel.count.ui.automationId
import java.util.concurrent.CancellationException
import com.garnevel.core.appupdate.R as UpdateR

/**
 * Row content for a button that shows the update module's localized cancel text, created once as a
 * top-level value rather than as a new lambda on each call.
 */
private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(UpdateR.string.appupdate_cancel))
}

/**
 * Same cancel text as cancelLabel, held as a separate lambda value.
 */
private val secondCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(UpdateR.string.appupdate_cancel))
}

/**
 * "Version / Update": the running version label + a "Check now" that opens
 * the update dialog. Without self-updates only the version label is shown.
 */
@Composable
fun CountUpdateBadge(controller: UpdateController) {
    // Without self-updates there is nothing to check, so only the plain version label is drawn,
    // under the same automation tag. The function returns before any update state is collected or
    // remembered.
    if (!controller.selfUpdates) {
        Text(
            text = rememberAppVersionLabel(),
            modifier = Modifier.padding(horizontal = 8.dp)
                .automationId("versionUpdate"),
            style = MaterialTheme.typography.labelMedium,
        )
        return
    }
    // Both flows are collected in a lifecycle-aware way. state is read to skip checks while a
    // download or install runs, and pending decides between the update sheet and the result
    // dialog.
    val state by controller.state.collectAsStateWithLifecycle()
    val pending by controller.pendingManifest.collectAsStateWithLifecycle()
    val v = rememberAppVersionLabel()
    // Saveable, so an open dialog stays open across configuration changes. The check state below
    // uses plain remember, so it starts over with a fresh check.
    val showDialog = rememberSaveable { mutableStateOf(false) }
    // Key for the check effect. Each increment cancels the running check and starts a new one, and
    // each check remembers the counter value it started with.
    val manualCheckRequest = remember { mutableIntStateOf(0) }
    // Starts as true because the effect below runs a check as soon as the badge is first composed.
    val checkingUpdate = remember { mutableStateOf(true) }
    val checkError = remember { mutableStateOf<String?>(null) }

    // Runs on first composition and again whenever the counter changes. For example, a check that
    // captured request 3 and is cancelled by a bump to 4 sees the mismatch in finally, so it
    // leaves the flag and the error to the newer check.
    LaunchedEffect(controller, manualCheckRequest.intValue) {
        val request = manualCheckRequest.intValue
        // No refresh is started during Downloading or Installing. The flag is cleared so the
        // dialog shows a result instead of a progress bar.
        if (state is UpdateUiState.Downloading || state is UpdateUiState.Installing) {
            checkingUpdate.value = false
            return@LaunchedEffect
        }
        checkingUpdate.value = true
        checkError.value = null
        try {
            controller.refresh()
        } catch (cancellation: CancellationException) {
            // Rethrown so that a cancellation, caused by a new request or by leaving composition,
            // is not reported as a failed check.
            throw cancellation
        } catch (e: Exception) {
            if (manualCheckRequest.intValue == request) {
                // Only the latest request may publish its failure text, which is built from the
                // exception and the manifest URL.
                checkError.value = describeUpdateFailure(e, controller.manifestUrl)
            }
        } finally {
            if (manualCheckRequest.intValue == request) {
                checkingUpdate.value = false
            }
        }
    }

    val checkNowLabel = stringResource(UpdateR.string.appupdate_check_now)
    // Switches to the update-available title while a manifest is pending. This label only feeds
    // the accessibility description; the visible text remains the version label.
    val badgeLabel = if (pending != null) {
        stringResource(UpdateR.string.appupdate_available_title)
    } else {
        checkNowLabel
    }

    // A press marks the check as running unless a download or install is busy, clears the old
    // error, bumps the counter to restart the effect and opens the dialog. As a result, the dialog
    // opens in the progress state instead of first flashing the previous result.
    TextButton(
        onClick = {
            val busy = state is UpdateUiState.Downloading ||
                state is UpdateUiState.Installing
            checkingUpdate.value = !busy
            checkError.value = null
            manualCheckRequest.intValue += 1
            showDialog.value = true
        },
        modifier = Modifier.heightIn(min = 48.dp)
            .automationId("versionUpdate")
            .semantics { contentDescription = v + ". " + badgeLabel },
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        // The visible text is the version label, followed by a small icon when an update is
        // pending. The content description set above joins the version label and badgeLabel with a
        // period and a space.
        Text(text = v, style = MaterialTheme.typography.labelMedium)
        if (pending != null) {
            Spacer(Modifier.width(4.dp))
            Icon(
                imageVector = Icons.Default.SystemUpdateAlt,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }
    }

    if (showDialog.value) {
        // The update sheet replaces the dialog only when the check has finished without error and
        // a manifest is pending. For example, a failed check while an older manifest is still
        // pending shows the error dialog instead.
        if (!checkingUpdate.value && checkError.value == null && pending != null) {
            UpdateSheet(
                controller = controller,
                onDismiss = { showDialog.value = false },
            )
        } else {
            AlertDialog(
                onDismissRequest = { showDialog.value = false },
                confirmButton = {
                    if (!checkingUpdate.value) {
                        // Hidden while a check runs. A press sets the flag first and then bumps
                        // the counter, which restarts the effect.
                        TextButton(
                            onClick = {
                                checkingUpdate.value = true
                                manualCheckRequest.intValue += 1
                            },
                            modifier = Modifier.automationId("versionRetry"),
                        ) {
                            // Uses the check-now label after a clean result and the retry string
                            // after a failure.
                            Text(
                                if (checkError.value == null) checkNowLabel
                                else stringResource(UpdateR.string.appupdate_retry),
                            )
                        }
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDialog.value = false }) { Text("Close") }
                },
                title = { Text(checkNowLabel) },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Progress takes priority over an error, and an error over the up-to-date
                        // text. The else branch means the check finished cleanly with nothing
                        // pending, because the pending case opens the update sheet instead.
                        when {
                            checkingUpdate.value -> {
                                LinearProgressIndicator(Modifier.fillMaxWidth())
                                Text(
                                    text = stringResource(R.string.count_update_checking),
                                    modifier = Modifier.automationId("versionChecking"),
                                )
                            }
                            // orEmpty only satisfies the nullable type, since this branch is
                            // reached only with a non-null error.
                            checkError.value != null -> Text(
                                text = stringResource(
                                    UpdateR.string.appupdate_check_failed_reason,
                                    checkError.value.orEmpty(),
                                ),
                                modifier = Modifier.automationId("versionCheckError"),
                            )
                            else -> Text(
                                text = stringResource(UpdateR.string.appupdate_up_to_date),
                                modifier = Modifier.automationId("versionUpToDate"),
                            )
                        }
                    }
                },
            )
        }
    }
}

/**
 * Update check dialog shown while [open]: once a check finds a pending update
 * the update sheet opens, otherwise the check progress, its failure or the
 * up-to-date state is shown.
 */
@Composable
fun CountUpdateDialog(
    controller: UpdateController,
    open: Boolean,
    onDismissRequest: () -> Unit,
) {
    // Returning before the remember calls means that closing the dialog drops its state. Each
    // opening therefore starts a new check with the flag true and no error. Without self-updates,
    // nothing is shown at all.
    if (!open || !controller.selfUpdates) return
    val state by controller.state.collectAsStateWithLifecycle()
    val pending by controller.pendingManifest.collectAsStateWithLifecycle()
    val manualCheckRequest = remember { mutableIntStateOf(0) }
    val checkingUpdate = remember { mutableStateOf(true) }
    val checkError = remember { mutableStateOf<String?>(null) }

    // Same check cycle as in CountUpdateBadge: it is keyed by the counter and skipped while
    // downloading or installing. Only the request that is still current may clear the flag or
    // record an error.
    LaunchedEffect(controller, manualCheckRequest.intValue) {
        val request = manualCheckRequest.intValue
        if (state is UpdateUiState.Downloading || state is UpdateUiState.Installing) {
            checkingUpdate.value = false
            return@LaunchedEffect
        }
        checkingUpdate.value = true
        checkError.value = null
        try {
            controller.refresh()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            if (manualCheckRequest.intValue == request) {
                checkError.value = describeUpdateFailure(e, controller.manifestUrl)
            }
        } finally {
            if (manualCheckRequest.intValue == request) {
                checkingUpdate.value = false
            }
        }
    }

    when {
        // Finished, error-free and pending: the update sheet takes over, and dismissing it goes
        // straight to the caller's onDismissRequest.
        !checkingUpdate.value && checkError.value == null && pending != null ->
            UpdateSheet(
                controller = controller,
                onDismiss = onDismissRequest,
            )
        else -> {
            // Both dismiss paths, a tap outside and Close, only call onDismissRequest. The dialog
            // disappears only once the caller passes open as false.
            val checkNowLabel = stringResource(UpdateR.string.appupdate_check_now)
            AlertDialog(
                onDismissRequest = onDismissRequest,
                confirmButton = {
                    if (!checkingUpdate.value) {
                        // Sets the flag and bumps the counter, so the effect restarts with a fresh
                        // refresh.
                        TextButton(
                            onClick = {
                                checkingUpdate.value = true
                                manualCheckRequest.intValue += 1
                            },
                            modifier = Modifier.automationId("versionRetry"),
                        ) {
                            Text(
                                if (checkError.value == null) checkNowLabel
                                else stringResource(UpdateR.string.appupdate_retry),
                            )
                        }
                    }
                },
                dismissButton = {
                    TextButton(onClick = onDismissRequest) { Text("Close") }
                },
                title = { Text(checkNowLabel) },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Same priority as the badge's dialog: checking first, then the error,
                        // then up to date.
                        when {
                            checkingUpdate.value -> {
                                LinearProgressIndicator(Modifier.fillMaxWidth())
                                Text(
                                    text = stringResource(R.string.count_update_checking),
                                    modifier = Modifier.automationId("versionChecking"),
                                )
                            }
                            checkError.value != null -> Text(
                                text = stringResource(
                                    UpdateR.string.appupdate_check_failed_reason,
                                    checkError.value.orEmpty(),
                                ),
                                modifier = Modifier.automationId("versionCheckError"),
                            )
                            else -> Text(
                                text = stringResource(UpdateR.string.appupdate_up_to_date),
                                modifier = Modifier.automationId("versionUpToDate"),
                            )
                        }
                    }
                },
            )
        }
    }
}
