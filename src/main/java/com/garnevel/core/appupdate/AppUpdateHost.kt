package com.garnevel.core.appupdate

/**
 * What the shared engine needs from its host Application: the host's own [UpdateController].
 */
interface AppUpdateHost {
    /**
     * InstallResultReceiver reads this from the application context to report install outcomes.
     */
    val updateController: UpdateController
}
