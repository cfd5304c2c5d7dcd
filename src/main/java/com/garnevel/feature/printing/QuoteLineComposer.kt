package com.garnevel.feature.printing

/**
 * Pure composition of the optional dynamic QUOTATION lines.
 *
 * Returns null when an input is missing/blank so the caller skips the line —
 * a blank value never yields an orphaned label.
 */
object QuoteLineComposer {

    /**
     * Vehicle line. `Vehicle: <plate>` appended with ` (<province>)` ONLY when [province]
     * is present. Plate blank ⇒ null (whole line omitted).
     */
    fun vehicleLine(plate: String, province: String?, label: String = "Vehicle"): String? {
        val p = plate.trim()
        if (p.isEmpty()) return null
        // A blank province counts as absent, so no empty "()" is printed.
        val prov = province?.trim()?.takeIf { it.isNotEmpty() }
        return buildString {
            append(label).append(": ")
            append(p)
            if (prov != null) append(" (").append(prov).append(")")
        }
    }

    /**
     * Optional vehicle reference line: make/model, then the distinct front/rear values
     * joined by "/". Returns null when every supplied field is blank.
     */
    fun vehicleDetailLine(
        make: String?,
        model: String?,
        front: String?,
        rear: String?,
    ): String? {
        // If make and model are both blank, the empty join becomes null, so only the references
        // remain.
        val vehicle = listOfNotNull(make.blankToNull(), model.blankToNull()).joinToString(" ").blankToNull()
        // distinct() runs after trimming and is case-sensitive, so " A" and "A" print once, but
        // "a" and "A" both print.
        val identifiers = listOfNotNull(
            front.blankToNull(),
            rear.blankToNull(),
        ).distinct()
        val references = identifiers.takeIf { it.isNotEmpty() }?.joinToString("/")
        // For example, "Honda", "Civic", "A", "B" gives "Honda Civic - A/B".
        return listOfNotNull(vehicle, references).takeIf { it.isNotEmpty() }?.joinToString(" - ")
    }

    /**
     * Optional contact line: `<telLabel>: <telephone>` and the store name, joined by " - ".
     * Returns null when neither phone nor store name is present.
     */
    fun contactLine(
        telephone: String?,
        storeName: String?,
        telLabel: String = "Tel",
    ): String? = buildList {
        telephone.blankToNull()?.let { add("$telLabel: $it") }
        storeName.blankToNull()?.let { add(it) }
    }
        .takeIf { it.isNotEmpty() }
        ?.joinToString(" - ")

    private fun String?.blankToNull(): String? =
        this?.trim()?.takeIf { it.isNotEmpty() }
}
