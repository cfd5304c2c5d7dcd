package com.garnevel.core.liteonline

/** The editable detail fields, with their wire names and per-field length caps. */
enum class DetailField(val wire: String, val max: Int) {
    Description("Description", 300),
    Phone("Phone", 30),
    AddressLine("AddressLine", 200),
    HoursNote("HoursNote", 100);

    companion object {
        /**
         * Matches case-insensitively; a null or unknown name returns null instead of throwing.
         */
        fun of(wire: String?) = entries.firstOrNull { it.wire.equals(wire, ignoreCase = true) }
    }
}
