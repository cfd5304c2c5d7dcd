package com.garnevel.core.appupdate

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Real Android [ApkInstaller] backed by a `PackageInstaller` session: writes the downloaded apk into a
 * fresh session and commits it, with the result delivered to [InstallResultReceiver].
 */
internal class PackageInstallerApkInstaller(context: Context) : ApkInstaller {

    /**
     * The application context is kept so this installer never holds on to an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * Session creation and copying the apk block, so they run on the IO dispatcher.
     */
    override suspend fun install(apk: File): InstallResult = withContext(Dispatchers.IO) {
        try {
            val installer = appContext.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val sessionId = installer.createSession(params)
            // The session is closed by use once commit has been called inside the block.
            installer.openSession(sessionId).use { session ->
                try {
                    FileInputStream(apk).use { input ->
                        session.openWrite("update.apk", 0L, apk.length()).use { output ->
                            input.copyTo(output)
                            // fsync flushes the written bytes to storage before commit, so the
                            // installer reads the whole apk.
                            session.fsync(output)
                        }
                    }
                } catch (e: Exception) {
                    // An uncommitted session is abandoned so it does not keep holding storage.
                    session.abandon()
                    throw e
                }
                // sessionId as request code gives each session its own PendingIntent;
                // FLAG_UPDATE_CURRENT refreshes one that already exists.
                val callback = PendingIntent.getBroadcast(
                    appContext,
                    sessionId,
                    Intent(appContext, InstallResultReceiver::class.java),
                    // MUTABLE: the system fills in EXTRA_STATUS on delivery.
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // commit returns before installation finishes; the outcome arrives later at
                // InstallResultReceiver.
                session.commit(callback.intentSender)
            }
            // Success means the session was committed, not that the package is installed.
            InstallResult.Success
        } catch (e: Exception) {
            // Any exception, such as an unreadable apk, becomes a Failure; a null message falls
            // back to fixed text.
            InstallResult.Failure(e.message ?: "install failed")
        }
    }

    companion object {
        /** Whether this app may install packages; always true before Android O. */
        fun canInstall(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

        /** Opens the settings screen where the user can allow this app to install packages. */
        fun installPermissionIntent(context: Context): Intent =
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
