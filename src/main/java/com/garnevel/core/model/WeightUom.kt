/*
 * Lists weight units, each tied through CsEnum to its own fixed cs integer from 0 to 8.
 */
package com.garnevel.core.model

/** Weight unit of measure. */
enum class WeightUom(override val cs: Int) : CsEnum {
    Microgram(0),
    Milligram(1),
    Gram(2),
    Kilogram(3),
    Tonne(4),
    ImperialTon(5),
    UsTon(6),
    Pound(7),
    Ounce(8),
}
