package com.garnevel.core.litechoices

/** How many options may be picked. */
sealed interface PickRange {
    /**
     * The only range that carries no number, so it is one shared object.
     */
    data object OneOptional : PickRange

    /** pick [count] */
    data class Exactly(val count: Int) : PickRange

    /** between [min] and [max] */
    data class Between(val min: Int, val max: Int) : PickRange

    /** up to [max] */
    data class UpTo(val max: Int) : PickRange

    /** one of [of] */
    data class OneOf(val of: Int) : PickRange
}
