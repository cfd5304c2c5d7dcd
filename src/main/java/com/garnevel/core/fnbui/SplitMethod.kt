package com.garnevel.core.fnbui

/**
 * How a bill is being divided among guests.
 */
enum class SplitMethod {
    /** Each guest is billed for exactly the items assigned to them. */
    ByGuest,

    /**
     * Declaration order fixes ordinals; inserting here shifts Even and ByAmount.
     */
    ByPlate,

    /** The total is divided into equal parts across a chosen number of guests. */
    Even,

    /** You enter explicit amounts per guest. */
    ByAmount,
}
