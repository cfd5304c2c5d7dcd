/*
 * Closed set of four notices, so an exhaustive when over it must handle Saved, SavedReview, Queued
 * and Refused.
 */
package com.garnevel.shelf.ui

import com.garnevel.shelf.domain.StaffMessage

sealed interface InspectNotice {
    data class Saved(val lines: Int) : InspectNotice
    data class SavedReview(val lines: Int, val review: Int) : InspectNotice
    data class Queued(val lines: Int) : InspectNotice
    data class Refused(val message: StaffMessage) : InspectNotice
}
