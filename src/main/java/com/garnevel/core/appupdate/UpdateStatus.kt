package com.garnevel.core.appupdate

/** Decision point — decide whether to update, and the urgency. */
sealed interface UpdateStatus {
    /**
     * UpToDate carries no manifest because nothing is offered.
     */
    data object UpToDate : UpdateStatus
    /**
     * Optional and Required both carry the manifest being offered.
     */
    data class Optional(val manifest: UpdateManifest) : UpdateStatus
    data class Required(val manifest: UpdateManifest) : UpdateStatus
}
