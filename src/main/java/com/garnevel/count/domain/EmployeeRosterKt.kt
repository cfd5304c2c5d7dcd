package com.garnevel.count.domain

import com.garnevel.core.model.Employee
import com.garnevel.count.net.EmployeePinClient

/** Length of an employee PIN. */
const val PIN_LENGTH = 6

/**
 * Resolves a PIN through the cloud if a client is given, otherwise or when the
 * cloud is unreachable through the local roster, which refuses discontinued
 * employees. An empty roster has no honest answer and yields [PinResolution.Unreachable].
 */
suspend fun resolveEmployeePin(
    client: EmployeePinClient?,
    roster: EmployeeRoster,
    pin: String,
): PinResolution {
    if (client != null) {
        val byCloud = client.verify(pin)
        // A cloud refusal is final, and the roster is not consulted even if it holds the PIN.
        if (byCloud !is PinResolution.Unreachable) return byCloud // proven | refused are trusted
        // else: the cloud is unreachable → fall back to the local roster
    }
    // Unreachable rather than Refused, so a missing roster is never reported as a wrong PIN.
    if (roster.isEmpty) return PinResolution.Unreachable
    val employee = roster.findByPin(pin)?.takeIf { !it.isDiscontinued }
        ?: return PinResolution.Refused
    return PinResolution.Proven(employee.employeeId, employee.name)
}
