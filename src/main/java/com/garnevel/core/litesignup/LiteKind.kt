package com.garnevel.core.litesignup

/**
 * The kind of shop the owner picks in the wizard.  [wire] is the string form sent and read over the wire.
 */
enum class LiteKind(val wire: String) {
    /**
     * Wire strings match the constant names. [of] ignores case, so "retail" resolves to Retail.
     */
    FullService("FullService"),

    MixedRice("MixedRice"),

    Qsr("Qsr"),

    Retail("Retail"),

    Coffee("Coffee"),
    ;

    /** True for food and beverage kinds; false for retail. */
    val isFnb: Boolean get() = this != Retail

    companion object {
        /** Resolve a wire string, ignoring case; null when nothing matches. */
        fun of(wire: String?): LiteKind? = entries.firstOrNull { it.wire.equals(wire, ignoreCase = true) }
    }
}
