/*
 * Room row holding one queued audit session's JSON, keyed by session id.
 */
package com.garnevel.stockaudit.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "audit_outbox")
data class AuditOutboxEntity(
    @PrimaryKey val auditSessionId: String,
    val payloadJson: String,
    val createdAtMillis: Long,
)
