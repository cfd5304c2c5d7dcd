package com.garnevel.core.appupdate

import java.io.File

/**
 * Installs a downloaded APK. The Android implementation is `PackageInstallerApkInstaller`.
 */
public interface ApkInstaller {
    /** Hands [apk] to the platform installer and reports the outcome. */
    public suspend fun install(apk: File): InstallResult
}
