package com.garnevel.core.data

import com.garnevel.core.model.OpenTillLocation

/** Outcome of opening a till: proceed, or block. */
sealed interface TillOpenDecision {
    /** The till may be opened here. */
    data object Proceed : TillOpenDecision

    /** The till is open on another register, at [location]. */
    data class BlockedElsewhere(
        val tillNo: String,
        val location: OpenTillLocation = OpenTillLocation(),
    ) : TillOpenDecision
}
