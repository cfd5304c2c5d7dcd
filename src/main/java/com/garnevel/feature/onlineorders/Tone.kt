package com.garnevel.feature.onlineorders

/** Colour of the status line. */
enum class Tone {
    /**
     * Reordering entries changes their ordinals and compareTo order.
     */
    Warning,
    Info,
    Success,
    Error,
    Quiet,
}
