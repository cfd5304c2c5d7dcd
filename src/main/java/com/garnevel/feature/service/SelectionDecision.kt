/*
 * Result of a selection: check in, resume, or rejected with a reason.
 */
package com.garnevel.feature.service

sealed interface SelectionDecision {
    data object CheckIn : SelectionDecision
    data object Resume : SelectionDecision
    data class Rejected(val reason: String) : SelectionDecision
}
