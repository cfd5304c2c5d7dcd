package com.garnevel.core.stockops

import java.util.UUID

import kotlin.comparisons.compareValues

/**
 * Sorts but never filters: the suggested vendor is moved to the front of the
 * list, every other vendor keeps its place.
 */
internal class SuggestedFirstComparator(private val suggestedSupplierId: UUID?)
    : Comparator<ConsignmentVendorDto> {
    /**
     * Arguments swapped so the suggested vendor sorts first; all others compare equal.
     */
    override fun compare(a: ConsignmentVendorDto, b: ConsignmentVendorDto): Int =
        compareValues(b.supplierId == suggestedSupplierId, a.supplierId == suggestedSupplierId)
}
