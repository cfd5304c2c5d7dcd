package com.garnevel.core.stockops.session

import java.util.UUID

/** An employee matched from the local cache by entry PIN. */
data class DirectoryMatch(
	val employeeId: UUID,
	val name: String,
)
