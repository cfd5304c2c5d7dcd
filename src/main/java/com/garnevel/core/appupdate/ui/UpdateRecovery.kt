/*
 * Drives the recovery path for installing an app update from Compose. rememberUpdateActions
 * returns two callbacks: one starts the update or asks for install permission, and one opens a
 * help dialog. When the user returns from the install-permission settings screen, the permission
 * is checked again. A LaunchedEffect then carries on once the controller has a pending manifest or
 * the update check has finished. The dialog's other buttons open the APK link, the store page or
 * the app-info screen, and a failure to open any of them shows as an error line inside the dialog.
 */
package com.garnevel.core.appupdate.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garnevel.core.appupdate.PackageInstallerApkInstaller
import com.garnevel.core.appupdate.R
import com.garnevel.core.appupdate.UpdateCheckState
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateUiState
import com.garnevel.core.designsystem.components.AlertDialog

@Composable
internal fun rememberUpdateActions(controller: UpdateController): UpdateActions {
    val context = LocalContext.current
    val uiState by controller.state.collectAsStateWithLifecycle()
    val pendingManifest by controller.pendingManifest.collectAsStateWithLifecycle()
    val checkState by controller.checkState.collectAsStateWithLifecycle()
    // These flags are saveable, so they survive recreation; resumePending records that permission
    // was granted on return from settings, so the LaunchedEffect below can finish the install.
    val showHelp = rememberSaveable { mutableStateOf(false) }
    val resumePending = rememberSaveable { mutableStateOf(false) }
    val linkError = rememberSaveable { mutableStateOf<String?>(null) }
    // The messages are read here because the click and result callbacks below are not composable
    // and cannot call stringResource.
    val blockedMessage = stringResource(R.string.appupdate_permission_blocked)
    val settingsUnavailableMessage = stringResource(R.string.appupdate_settings_unavailable)
    val linkUnavailableMessage = stringResource(R.string.appupdate_link_unavailable)

    // The new-task flag lets the intent start even when the context is not an Activity. A missing
    // handler or a denied start leaves an error message in the dialog instead of crashing, and a
    // successful start clears any earlier error.
    fun openLink(intent: Intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            linkError.value = null
        } catch (e: ActivityNotFoundException) {
            linkError.value = linkUnavailableMessage
        } catch (e: SecurityException) {
            linkError.value = linkUnavailableMessage
        }
    }

    // The result code is ignored and permission is read again with canInstall. If permission was
    // denied, the dialog stays open and the controller is told. If it was granted, the dialog
    // closes and the rest is left to the effect.
    val settingsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()) {
        val allowed = PackageInstallerApkInstaller.canInstall(context)
        showHelp.value = !allowed
        resumePending.value = allowed
        if (!allowed) controller.onInstallPermissionResult(false, blockedMessage)
    }
    // Continues the install once the permission was granted and the update check has settled.
    LaunchedEffect(resumePending.value, pendingManifest, checkState) {
        if (!resumePending.value) return@LaunchedEffect
        // The flag is cleared before the controller call, so a later run caused by a key change
        // does not report twice.
        if (pendingManifest != null) {
            resumePending.value = false
            controller.onInstallPermissionResult(
                PackageInstallerApkInstaller.canInstall(context), blockedMessage)
        } else if (checkState == UpdateCheckState.Complete || checkState == UpdateCheckState.Failed) {
            resumePending.value = false
            if (checkState == UpdateCheckState.Failed) {
                controller.onInstallFailed(context.getString(R.string.appupdate_check_failed))
                showHelp.value = true
            }
        }
    }
    if (showHelp.value) AlertDialog(
        onDismissRequest = { showHelp.value = false },
        title = { Text(stringResource(R.string.appupdate_recovery_title)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                val appLabel = context.applicationInfo.loadLabel(context.packageManager).toString()
                Text(appLabel)
                // The controller's current error, if any, is shown so the user sees why the
                // install stopped.
                if (uiState is UpdateUiState.Error) Text((uiState as UpdateUiState.Error).message,
                    color = MaterialTheme.colorScheme.error)
                Text(stringResource(R.string.appupdate_permission_help))
                TextButton(onClick = {
                    try {
                        // Started for a result, so it must not run in a new task.
                        val intent = PackageInstallerApkInstaller.installPermissionIntent(context)
                            .apply { flags = flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv() }
                        settingsLauncher.launch(intent)
                    } catch (e: ActivityNotFoundException) {
                        // Failing to open settings is shown both in the dialog and to the
                        // controller.
                        linkError.value = settingsUnavailableMessage
                        controller.onInstallFailed(settingsUnavailableMessage)
                    } catch (e: SecurityException) {
                        linkError.value = settingsUnavailableMessage
                        controller.onInstallFailed(settingsUnavailableMessage)
                    }
                }, modifier = Modifier.fillMaxWidth().updateTestTag("btnUpdatePermissionSettings")) {
                    Text(stringResource(R.string.appupdate_permission_settings))
                }
                Text(stringResource(R.string.appupdate_device_block_help))
                Text(stringResource(R.string.appupdate_install_confirmation_help))
                // The direct download button appears only when the pending manifest carries an APK
                // URL.
                pendingManifest?.apkUrl?.let { url ->
                    TextButton(onClick = { openLink(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                        modifier = Modifier.fillMaxWidth().updateTestTag("btnUpdateDownloadApk")) {
                        Text(stringResource(R.string.appupdate_download_apk))
                    }
                }
                Text(stringResource(R.string.appupdate_reinstall_warning),
                    color = MaterialTheme.colorScheme.error)
                Text(stringResource(R.string.appupdate_play_help))
                // The store link is built from this app's own package name.
                TextButton(onClick = { openLink(
                    Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}"))) },
                    modifier = Modifier.fillMaxWidth().updateTestTag("btnUpdateGooglePlay")) {
                    Text(stringResource(R.string.appupdate_google_play))
                }
                // The app-details screen uses the package: scheme with this app's package name.
                TextButton(onClick = { openLink(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}"))) },
                    modifier = Modifier.fillMaxWidth().updateTestTag("btnUpdateAppInfo")) {
                    Text(stringResource(R.string.appupdate_app_info))
                }
                linkError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = { showHelp.value = false }) {
                Text(stringResource(R.string.appupdate_close))
            }
        },
    )
    // Permission is checked on each tap. The help callback clears any stale link error before it
    // shows the dialog.
    return UpdateActions(update = {
        val allowed = PackageInstallerApkInstaller.canInstall(context)
        if (allowed) {
            showHelp.value = false
            controller.startUpdate()
        } else {
            controller.onInstallPermissionResult(false, blockedMessage)
            showHelp.value = true
        }
    }, help = { linkError.value = null; showHelp.value = true })
}

/**
 * Draws the button that opens the recovery help; it only forwards clicks to the given handler.
 */
@Composable
internal fun UpdateHelpButton(onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.updateTestTag("btnUpdateHelp")) {
        Text(stringResource(R.string.appupdate_recovery_button))
    }
}
