@file:JvmName("PinEntryResolverKt")

package com.garnevel.core.stockops.session

import com.garnevel.core.stockops.VerifyPinResult

/**
 * The entry PIN ladder: online [verify] first; only when it returns no
 * result, fall back to the offline [directory]. A proof obtained from the
 * directory is flagged not online and carries no roles.
 *
 * [verify] takes the pin value.
 */
suspend fun resolveEntryPin(
	verify: suspend (String) -> VerifyPinResult?,
	directory: EmployeeDirectory,
	pin: String,
	now: () -> Long = System::currentTimeMillis,
): EntryResolution {
	val result = verify(pin)
	if (result != null) {
		// A reply without an employee is a refusal; the cache is never consulted, so a refused PIN
		// cannot pass offline.
		val employee = result.employee ?: return EntryResolution.Refused
		return EntryResolution.Proven(
			employee = ProvenEmployee(employee.employeeId, employee.name, employee.roles, now()),
			online = true,
		)
	}
	// Reached only when verify returned null.
	return directory.resolve(pin)
		?.let { EntryResolution.Proven(ProvenEmployee(it.employeeId, it.name, emptyList(), now()), online = false) }
		?: EntryResolution.Unreachable
}
