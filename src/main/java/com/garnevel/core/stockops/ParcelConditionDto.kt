/*
 * Parcel condition with a wire string; parsing turns any unknown value into Good.
 */
package com.garnevel.core.stockops

enum class ParcelConditionDto(val wire: String) {
    Good("Good"), Damaged("Damaged");

    companion object { fun from(wire: String): ParcelConditionDto = ParcelConditionDto.entries.firstOrNull { it.wire.equals(wire, true) } ?: Good }
}
