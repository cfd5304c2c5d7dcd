package com.garnevel.core.litechoices

/** Whether a group lets you pick one option or many. */
enum class GroupKind(val wire: String) {
    /**
     * Each wire value is the text that of() compares, ignoring case.
     */
    One("One"),
    Many("Many");

    companion object {
        /** "Many" in any case gives [Many]; everything else, null included, is [One]. */
        fun of(wire: String?): GroupKind =
            if (wire.equals(Many.wire, ignoreCase = true)) Many else One
    }
}
