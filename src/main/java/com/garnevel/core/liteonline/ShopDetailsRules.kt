package com.garnevel.core.liteonline

/**
 * Checks run on [ShopDetails] before they are saved.
 */
public object ShopDetailsRules {
    public const val MIN_PHONE_DIGITS = 6

    /** Fields of the trimmed details that are too long or, for the phone, not a usable number. */
    public fun problems(details: ShopDetails): List<DetailField> {
        // Limits are checked on the trimmed form, so spaces that trimmed() would collapse never
        // count toward a length.
        val trimmed = trimmed(details)
        return buildList {
            if (trimmed.description.length > DetailField.Description.max) add(DetailField.Description)
            // An empty phone is allowed; only a non-empty one has to pass validPhone.
            if (trimmed.phone.isNotEmpty() && !validPhone(trimmed.phone)) add(DetailField.Phone)
            if (trimmed.addressLine.length > DetailField.AddressLine.max) add(DetailField.AddressLine)
            if (trimmed.hoursNote.length > DetailField.HoursNote.max) add(DetailField.HoursNote)
        }
    }

    /** What actually gets sent: whitespace in each line collapsed to one space, runs of blank lines cut to one, and the description's ends trimmed. */
    public fun trimmed(details: ShopDetails): ShopDetails =
        ShopDetails(
            description =
                details.description.lines().joinToString("\n") { oneLine(it) }
                    .replace(Regex("\n{3,}"), "\n\n")
                    .trim('\n', ' '),
            phone = oneLine(details.phone),
            addressLine = oneLine(details.addressLine),
            hoursNote = oneLine(details.hoursNote),
        )

    /**
     * Splitting on whitespace runs and dropping empty pieces turns "  12 \t 34 " into "12 34", and
     * all-blank text into "".
     */
    private fun oneLine(text: String): String = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * At most [DetailField.Phone]'s max characters, at least [MIN_PHONE_DIGITS]
     * ASCII digits, and nothing but digits, spaces, `-`, `(`, `)`, `.` and a
     * leading `+`.
     */
    public fun validPhone(phone: String): Boolean {
        if (phone.length > DetailField.Phone.max) return false
        // Only ASCII digits count, so "+1 (555)" has 4 and fails.
        if (phone.count { it in '0'..'9' } < MIN_PHONE_DIGITS) return false
        return phone.withIndex().all { (i, c) ->
            when {
                c in '0'..'9' -> true
                // A plus sign passes only at index 0.
                c == '+' && i == 0 -> true
                c in " -()." -> true
                else -> false
            }
        }
    }
}
