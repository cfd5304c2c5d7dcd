/*
 * Implements AuditDao against a RoomDatabase. Each write binds an entity's fields to a prepared
 * INSERT OR REPLACE or DELETE. Each read steps a SELECT and copies its columns into entities.
 * Every call goes through performSuspending, so callers only suspend and never handle connections.
 */
package com.garnevel.stockaudit.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:property-naming", "ktlint:standard:trailing-comma-on-call-site")
class AuditDao_Impl(
    private val __db: RoomDatabase,
) : AuditDao {
    /**
     * Reused for every saveDraft call; it binds one AuditDraftEntity per insert.
     */
    private val __insertAdapterOfAuditDraftEntity = object : EntityInsertAdapter<AuditDraftEntity>() {
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `audit_draft` (`id`,`payloadJson`,`updatedAtMillis`) VALUES (?,?,?)"

        protected override fun bind(
            statement: SQLiteStatement,
            entity: AuditDraftEntity,
        ) {
            // The bind indexes 1 to 3 must follow the column order in the INSERT above, or values
            // land in the wrong columns.
            statement.bindText(1, entity.id)
            statement.bindText(2, entity.payloadJson)
            statement.bindLong(3, entity.updatedAtMillis)
        }
    }

    private val __insertAdapterOfAuditOutboxEntity = object : EntityInsertAdapter<AuditOutboxEntity>() {
        // INSERT OR REPLACE deletes any existing row that clashes on a unique key before
        // inserting, so re-enqueueing a session overwrites it rather than failing.
        protected override fun createQuery(): String = "INSERT OR REPLACE INTO `audit_outbox` (`auditSessionId`,`payloadJson`,`createdAtMillis`) VALUES (?,?,?)"

        protected override fun bind(
            statement: SQLiteStatement,
            entity: AuditOutboxEntity,
        ) {
            statement.bindText(1, entity.auditSessionId)
            statement.bindText(2, entity.payloadJson)
            statement.bindLong(3, entity.createdAtMillis)
        }
    }

    /**
     * The flags give writes a writable connection inside a transaction; the reads below pass the
     * reverse and run read-only without one.
     */
    override suspend fun saveDraft(entity: AuditDraftEntity) =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfAuditDraftEntity.insert(_connection, entity)
        }

    override suspend fun enqueue(entity: AuditOutboxEntity) =
        performSuspending(__db, false, true) { _connection ->
            __insertAdapterOfAuditOutboxEntity.insert(_connection, entity)
        }

    override suspend fun loadDraft(id: String): AuditDraftEntity? =
        performSuspending(__db, true, false) { _connection ->
            val _sql = "SELECT * FROM audit_draft WHERE id = ?"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex = 1
                _stmt.bindText(_argIndex, id)
                // Column positions are looked up by name and throw if the result has no such
                // column.
                val _columnIndexOfId = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfPayloadJson = getColumnIndexOrThrow(_stmt, "payloadJson")
                val _columnIndexOfUpdatedAtMillis = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
                val _result: AuditDraftEntity?
                if (_stmt.step()) {
                    val _tmpId: String
                    _tmpId = _stmt.getText(_columnIndexOfId)
                    val _tmpPayloadJson: String
                    _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
                    val _tmpUpdatedAtMillis: Long
                    _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
                    // Constructor arguments are positional, so they must match AuditDraftEntity's
                    // parameter order.
                    _result = AuditDraftEntity(_tmpId, _tmpPayloadJson, _tmpUpdatedAtMillis)
                } else {
                    _result = null
                }
                _result
            }
        }

    override suspend fun queued(): List<AuditOutboxEntity> =
        performSuspending(__db, true, false) { _connection ->
            val _sql = "SELECT * FROM audit_outbox ORDER BY createdAtMillis ASC"
            _connection.prepare(_sql).use { _stmt ->
                val _columnIndexOfAuditSessionId = getColumnIndexOrThrow(_stmt, "auditSessionId")
                val _columnIndexOfPayloadJson = getColumnIndexOrThrow(_stmt, "payloadJson")
                val _columnIndexOfCreatedAtMillis = getColumnIndexOrThrow(_stmt, "createdAtMillis")
                val _result = mutableListOf<AuditOutboxEntity>()
                // Rows are appended in the order the ORDER BY returns them, so the list starts
                // with the smallest createdAtMillis; an empty table gives an empty list.
                while (_stmt.step()) {
                    val _item: AuditOutboxEntity
                    val _tmpAuditSessionId: String
                    _tmpAuditSessionId = _stmt.getText(_columnIndexOfAuditSessionId)
                    val _tmpPayloadJson: String
                    _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
                    val _tmpCreatedAtMillis: Long
                    _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
                    _item = AuditOutboxEntity(_tmpAuditSessionId,_tmpPayloadJson,_tmpCreatedAtMillis)
                    _result.add(_item)
                }
                _result
            }
        }

    override suspend fun pendingCount(): Int =
        performSuspending(__db, true, false) { _connection ->
            val _sql = "SELECT COUNT(*) FROM audit_outbox"
            _connection.prepare(_sql).use { _stmt ->
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    // COUNT is read as a long and narrowed to Int.
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    // Reached only if the statement yields no row, which an aggregate COUNT does
                    // not do, so it works as a fallback of zero.
                    _result = 0
                }
                _result
            }
        }

    override suspend fun clearDraft(id: String): Unit =
        performSuspending(__db, false, true) { _connection ->
            val _sql = "DELETE FROM audit_draft WHERE id = ?"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex = 1
                _stmt.bindText(_argIndex, id)
                // One step runs the DELETE; matching no row is not an error.
                _stmt.step()
            }
        }

    override suspend fun removeQueued(auditSessionId: String): Unit =
        performSuspending(__db, false, true) { _connection ->
            val _sql = "DELETE FROM audit_outbox WHERE auditSessionId = ?"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex = 1
                _stmt.bindText(_argIndex, auditSessionId)
                _stmt.step()
            }
        }

    companion object {
        /**
         * Neither entity needs a type converter, so the list is empty.
         */
        fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
