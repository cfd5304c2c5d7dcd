package com.garnevel.core.stockops.session

import java.util.UUID

/** One employee on the store roster, paired with that employee's PIN. */
data class RosterEntry(
    val employeeId: UUID,
    val name: String,
    val pin: String,
) {
    /** The PIN is a credential — never leak it into a log line. */
    override fun toString(): String = "RosterEntry(employeeId=$employeeId, name='$name', pin='***')"
}
