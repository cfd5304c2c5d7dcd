package com.garnevel.core.provisioning

import java.util.UUID

/** A store this terminal may open, as listed in [WhoAmIResult.stores]. */
data class TerminalStore(val storeId: UUID, val name: String, val code: String)
