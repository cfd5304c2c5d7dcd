package com.garnevel.core.stockops.ui

import com.garnevel.core.stockops.VerifiedEmployee

/**
 * The outcome of resolving a [PinCapability] re-auth. The two "no proof" outcomes (a *refused* PIN
 * and a pad that cannot be shown) are kept distinguishable.
 */
sealed interface PinResolution {
    /**
     * A re-auth proof was produced.
     *
     * @property employee The verified employee.
     */
    data class Proven(val employee: VerifiedEmployee) : PinResolution

    /** The PIN pad could not be shown. */
    data object Unreachable : PinResolution

    /** The PIN was refused. */
    data object Refused : PinResolution
}
