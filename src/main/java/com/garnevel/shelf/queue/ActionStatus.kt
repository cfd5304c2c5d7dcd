package com.garnevel.shelf.queue

enum class ActionStatus {
    /** In the outbox. */
    Waiting,
    /** The hub confirmed the effect. */
    Confirmed,
    /** The boundary refused. */
    Rejected,
    Dismissed
}
