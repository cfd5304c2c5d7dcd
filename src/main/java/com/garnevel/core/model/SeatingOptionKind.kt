/*
 * Enumerates seating option kinds, each with its CsEnum integer code 0, 1 or 2.
 */
package com.garnevel.core.model

enum class SeatingOptionKind(override val cs: Int) : CsEnum {
    GuestCategory(0),
    Equipment(1),
    Tag(2),
}
