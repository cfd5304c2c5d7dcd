/*
 * Immutable payload for one audit session: its id, optional store, location, purpose, categories,
 * note, auditor, start time and the audited lines.
 */
package com.garnevel.core.stockops

import java.time.OffsetDateTime
import java.util.UUID

data class AuditSessionSubmit(
    val auditSessionId: UUID,
    val storeId: UUID?,
    val location: String,
    val purpose: AuditPurpose,
    val categories: List<String>,
    val note: String?,
    val auditedBy: String,
    val startedAt: OffsetDateTime,
    val lines: List<AuditLineSubmit>
)
