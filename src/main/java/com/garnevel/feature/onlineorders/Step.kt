package com.garnevel.feature.onlineorders

/**
 * Which transition the operator is confirming.
 */
enum class Step {
    /**
     * Reordering entries changes their ordinals and compareTo order.
     */
    Ladder,
    Reject,
    Cancel,
    Rider,
    AcceptUnpaid,
    Handover,
    NoShow,
}
