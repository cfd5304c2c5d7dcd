package com.garnevel.feature.waiter.ui.order

import com.garnevel.core.model.LineItem
import com.garnevel.core.model.rescaled
import java.math.BigDecimal
import java.util.UUID

/**
 * Corrections a waiter can make to a line before it is sent to the kitchen:
 * quantity, the take-away flag and the note.
 */
object LineEdit {

    /** The smallest quantity an edited line can have. */
    val MIN_QUANTITY: BigDecimal = BigDecimal.ONE

    /** The fields of one line a waiter can correct. */
    data class Draft(
        val quantity: BigDecimal,
        val notes: String?,
        val isTakeaway: Boolean
    )

    fun draftOf(line: LineItem): Draft =
        Draft(quantity = line.quantity, notes = line.notes, isTakeaway = line.isTakeaway)

    /** A line can be edited until it is marked as sent to the kitchen. */
    fun canEdit(line: LineItem): Boolean = line.isSentToKitchen != true

    fun clampQuantity(quantity: BigDecimal): BigDecimal =
        if (quantity < MIN_QUANTITY) MIN_QUANTITY else quantity

    /**
     * Returns [lines] with [lineId] corrected. Every other line is returned untouched,
     * and a sent line is returned untouched too. Add-ons are rescaled to the new quantity
     * and a blank note is cleared.
     */
    fun apply(lines: List<LineItem>, lineId: UUID, draft: Draft): List<LineItem> =
        lines.map { line ->
            if (line.lineItemId != lineId || !canEdit(line)) {
                // An unknown lineId leaves the whole list unchanged.
                line
            } else {
                // Quantities below one, such as 0 or 0.5, become 1; the draft itself still holds
                // the raw value.
                val quantity = clampQuantity(draft.quantity)
                // Add-ons are rescaled from the line's old quantity to the clamped one. A note of
                // only whitespace becomes null, and other notes lose surrounding whitespace.
                line.copy(
                    quantity = quantity,
                    addOnItems = line.addOnItems.rescaled(line.quantity, quantity),
                    isTakeaway = draft.isTakeaway,
                    notes = draft.notes?.trim()?.takeIf { it.isNotBlank() }
                )
            }
        }
}
