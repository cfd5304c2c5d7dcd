package com.garnevel.core.setupui

/** The setup screen's stages. */
enum class SetupStage {
    /** Launch — choose how to provision. */
    Scan,

    /** A parsed code — review the preview before claiming it. */
    Preview,

    /** Redeem in flight — the progress labels are shown. */
    SettingUp,

    /** Setup finished. */
    Complete,
}
