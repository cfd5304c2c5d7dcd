package com.garnevel.core.stockops.ui

/**
 * The PIN pad's retry and status copy, in the consuming app's languages.
 */
public data class PinSheetStrings(
    /** Shown while the pad is locked out. */
    val lockedOut: String,
    /** Shown while the digits are checked. */
    val checking: String,
    /** Retry copy for the given number of tries left. */
    val triesLeft: (Int) -> String,
    /** Shown when the employee is not allowed; the argument is a name. */
    val notAllowed: (String) -> String,
    /** Shown when the pad cannot be shown at all. */
    val unreachable: String,
)
