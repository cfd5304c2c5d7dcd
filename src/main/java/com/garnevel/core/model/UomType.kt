/*
 * Unit-of-measure categories, each mapped to a fixed integer cs code.
 */
package com.garnevel.core.model

enum class UomType(override val cs: Int) : CsEnum {
    None(0),
    Weight(1),
    Volume(2),
    Length(3),
    Area(4),
    Temperature(5),
    Angle(6),
    Count(7),
    Time(8)
}
