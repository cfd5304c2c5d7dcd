/*
 * Enumerates shop actions: loading, timed pauses or resuming, hours and closed days, and logo,
 * photo or name edits.
 */
package com.garnevel.core.liteonline

enum class ShopAction {
    Load,
    Pause30, Pause60, PauseRest, Resume,
    Hours, Tomorrow, ClosedDays,
    Logo, ShopPhoto, Name,
}
