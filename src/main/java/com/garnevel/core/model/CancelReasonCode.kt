package com.garnevel.core.model

/**
 * Reason codes for cancelling an order. The `Other` code requires a note.
 */
enum class CancelReasonCode(val wire: String) {
    CustomerCancelled("CustomerCancelled"),
    OrderedWrong("OrderedWrong"),
    OutOfStock("OutOfStock"),
    WaitedTooLong("WaitedTooLong"),
    Other("Other");

    /** True when this code requires a free-text note. */
    val needsNote: Boolean get() = this == Other

    companion object {
        /**
         * Returns null for a null or unrecognised value; matching against wire is exact and
         * case-sensitive.
         */
        fun fromWire(value: String?): CancelReasonCode? =
            entries.firstOrNull { it.wire == value }
    }
}
