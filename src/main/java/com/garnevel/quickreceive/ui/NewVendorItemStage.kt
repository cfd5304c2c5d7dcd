package com.garnevel.quickreceive.ui

/**
 * Where the add is in its lifecycle.
 *
 * [Sending] and [Unknown] lock the sheet; [Editing], [Refused] and [Offline]
 * leave it editable.
 */
enum class NewVendorItemStage {
    Editing,
    Sending,
    Refused,
    Offline,
    Unknown,
    ;

    /**
     * Editable and locked split all five stages between them; a new stage belongs in exactly one.
     */
    val isEditable: Boolean
        get() = this == Editing || this == Refused || this == Offline

    val isLocked: Boolean
        get() = this == Sending || this == Unknown

    /**
     * What a *draft-safe* network failure becomes: [Unknown] from a locked
     * stage, [Offline] otherwise.
     */
    val afterDraftWriteRefusal: NewVendorItemStage
        get() = if (isLocked) Unknown else Offline
}
