/*
 * Room access for two tables: one saved draft row looked up by id, defaulting to "active", and an
 * outbox of audit sessions that is read oldest first, counted, and cleared one session at a time.
 */
package com.garnevel.stockaudit.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AuditDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveDraft(entity: AuditDraftEntity)

    @Query("SELECT * FROM audit_draft WHERE id = :id")
    suspend fun loadDraft(id: String = "active"): AuditDraftEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(entity: AuditOutboxEntity)

    @Query("SELECT * FROM audit_outbox ORDER BY createdAtMillis ASC")
    suspend fun queued(): List<AuditOutboxEntity>

    @Query("DELETE FROM audit_draft WHERE id = :id")
    suspend fun clearDraft(id: String = "active")

    /**
     * Deletes every outbox row for the session, so it is a no-op when that session was never
     * queued.
     */
    @Query("DELETE FROM audit_outbox WHERE auditSessionId = :auditSessionId")
    suspend fun removeQueued(auditSessionId: String)

    @Query("SELECT COUNT(*) FROM audit_outbox")
    suspend fun pendingCount(): Int
}
