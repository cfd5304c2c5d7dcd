package com.garnevel.core.appupdate

/** What [ApkInstaller.install] reports once it has handed the apk to the platform. */
sealed interface InstallResult {
    /** The install session was committed; the system reports the final outcome later. */
    data object Success : InstallResult

    /** The apk could not be handed over; [message] says why. */
    data class Failure(val message: String) : InstallResult
}
