/*
 * Row type for audit_draft: one JSON payload per text id, with its last-update time.
 */
package com.garnevel.stockaudit.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "audit_draft")
data class AuditDraftEntity(
    @PrimaryKey val id: String,
    val payloadJson: String,
    val updatedAtMillis: Long,
)
