/*
 * Sealed set of PIN check outcomes; only a proven result carries the employee's id and name.
 */
package com.garnevel.count.domain

import java.util.UUID

sealed interface PinResolution {
    data class Proven(val employeeId: UUID, val name: String) : PinResolution
    data object Refused : PinResolution
    data object Unreachable : PinResolution
    data object LockedOut : PinResolution
}
