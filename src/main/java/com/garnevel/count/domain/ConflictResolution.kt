package com.garnevel.count.domain

/** How a count conflict is resolved. */
enum class ConflictResolution {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    Override,

    Add,

    Abandon,
}
