package com.garnevel.core.model

/** Direction of the last sync pass. */
enum class SyncDirection(override val cs: Int) : CsEnum {
    /**
     * Explicit cs codes stay fixed even if entries are reordered.
     */
    None(0),
    Pull(1),
    Push(2),
}
