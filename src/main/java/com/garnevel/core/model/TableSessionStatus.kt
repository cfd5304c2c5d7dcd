/*
 * Lists table session states, each with a fixed integer cs code from 0 to 8 in declaration order.
 */
package com.garnevel.core.model

/** Dine-in table session lifecycle. */
enum class TableSessionStatus(override val cs: Int) : CsEnum {
    Available(0),
    Seated(1),
    Ordered(2),
    Served(3),
    CheckRequested(4),
    Paid(5),
    Cleaning(6),
    Reserved(7),
    OutOfService(8),
}
