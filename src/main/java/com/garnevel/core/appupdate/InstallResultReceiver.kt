package com.garnevel.core.appupdate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives the system installer's commit-result broadcast.
 *
 * - `STATUS_PENDING_USER_ACTION` means the user still has to confirm the install prompt. The extra carries
 *   the prompt `Intent`; launching it from a non-Activity context needs `FLAG_ACTIVITY_NEW_TASK`.
 * - `STATUS_SUCCESS` needs no action here.
 * - `STATUS_FAILURE_ABORTED` means the user dismissed the prompt; it is reported as
 *   [UpdateController.onInstallAborted] rather than as a failure.
 * - Any OTHER failing status maps to [UpdateController.onInstallFailed]. The host is read from the
 *   application context, so this receiver is host-agnostic.
 */
internal class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status counts as a failure.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val prompt = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // With no prompt extra, nothing is launched and nothing is reported.
                if (prompt != null) {
                    prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(prompt)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> { /* nothing to do */ }
            else -> {
                // If the application is not an AppUpdateHost, the outcome is dropped without any
                // report.
                val host = context.applicationContext as? AppUpdateHost ?: return
                val controller = host.updateController ?: return
                // Aborted is itself a failing status, so it must be split out here before the
                // generic failure path.
                if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    controller.onInstallAborted()
                } else {
                    // Fall back to localized copy when the installer gives no message.
                    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        ?: context.getString(R.string.appupdate_install_failed)
                    controller.onInstallFailed(message)
                }
            }
        }
    }
}
