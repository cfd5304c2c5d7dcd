/*
 * Supplies the Room database behind AuditDatabase: it creates, drops and validates the audit_draft
 * and audit_outbox tables, tracks changes to both, and hands out one lazily built AuditDao_Impl.
 * Room calls createOpenDelegate when opening the database. The delegate creates the tables on a
 * fresh file, checks on each open that the stored columns still match both entities, and attaches
 * the invalidation tracker. Both tables are keyed by a text column and have no foreign keys or
 * indices, and no auto-migrations are registered.
 */
package com.garnevel.stockaudit.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CLASS_NAME_INCORRECT", "FunctionName", "LocalVariableName"])
internal class AuditDatabase_Impl : AuditDatabase() {
  /**
   * Built on the first dao() call and reused after that; lazy's default synchronized mode means
   * concurrent first calls still share one instance.
   */
  private val _auditDao: Lazy<AuditDao> = lazy {
    AuditDao_Impl(
      this@AuditDatabase_Impl,
    )
  }

  protected
      override
  fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash is the same one createAllTables writes into room_master_table, so a fresh
    // database and the delegate agree.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "d32618dd180c75e120fd3da6caf17f6c", "45e1b4ae864cad67fe84e044c1e0b058") {
      override
      fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS lets this run against a file that already holds the table without failing.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `audit_draft` (`id` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `updatedAtMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `audit_outbox` (`auditSessionId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createdAtMillis` INTEGER NOT NULL, PRIMARY KEY(`auditSessionId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single identity row, overwriting any earlier hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd32618dd180c75e120fd3da6caf17f6c')")
      }

      override
      fun dropAllTables(connection: SQLiteConnection) {
        // Only the two entity tables are dropped; room_master_table stays in place.
        connection.execSQL("DROP TABLE IF EXISTS `audit_draft`")
        connection.execSQL("DROP TABLE IF EXISTS `audit_outbox`")
      }

      override
      fun onCreate(connection: SQLiteConnection) {
      }

      override
      fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so the tracker from createInvalidationTracker is attached to this
        // connection.
        internalInitInvalidationTracker(connection)
      }

      override
      // Removes any FTS sync triggers before migrations run.
      fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      override
      fun onPostMigrate(connection: SQLiteConnection) {
      }

      override
      // Checks audit_draft first and returns on the first mismatch, so a bad audit_draft hides any
      // audit_outbox problem. For example, if updatedAtMillis were stored as TEXT, the result is
      // invalid, with an Expected/Found message naming AuditDraftEntity.
      fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsAuditDraft: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, not-null, primary-key position (1 for the key column, 0
        // otherwise), default and origin.
        _columnsAuditDraft.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditDraft.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditDraft.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAuditDraft: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAuditDraft: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAuditDraft: TableInfo = TableInfo("audit_draft", _columnsAuditDraft,
            _foreignKeysAuditDraft, _indicesAuditDraft)
        val _existingAuditDraft: TableInfo = read(connection, "audit_draft")
        if (!_infoAuditDraft.equals(_existingAuditDraft)) {
          return ValidationResult(false, """
              |audit_draft(com.garnevel.stockaudit.data.AuditDraftEntity).
              | Expected:
              |""".trimMargin() + _infoAuditDraft + """
              |
               | Found:
              |""".trimMargin() + _existingAuditDraft)
        }
        val _columnsAuditOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAuditOutbox.put("auditSessionId", TableInfo.Column("auditSessionId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditOutbox.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAuditOutbox.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAuditOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAuditOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAuditOutbox: TableInfo = TableInfo("audit_outbox", _columnsAuditOutbox,
            _foreignKeysAuditOutbox, _indicesAuditOutbox)
        val _existingAuditOutbox: TableInfo = read(connection, "audit_outbox")
        if (!_infoAuditOutbox.equals(_existingAuditOutbox)) {
          return ValidationResult(false, """
              |audit_outbox(com.garnevel.stockaudit.data.AuditOutboxEntity).
              | Expected:
              |""".trimMargin() + _infoAuditOutbox + """
              |
               | Found:
              |""".trimMargin() + _existingAuditOutbox)
        }
        // Reached only when both tables match.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected
      override
  fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // Both tables are tracked, with no FTS shadow tables or views.
    return InvalidationTracker(this@AuditDatabase_Impl, _shadowTablesMap, _viewTables, "audit_draft",
        "audit_outbox")
  }

  public override fun clearAllTables() {
    // false matches the lack of foreign keys in both tables.
    super.performClear(false, "audit_draft", "audit_outbox")
  }

  protected
      override
  fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Lists the converter classes AuditDao_Impl needs, so Room can check that they were supplied.
    _typeConvertersMap.put(AuditDao::class, AuditDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty, as is createAutoMigrations: no auto-migrations are defined.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
  fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO instance.
   */
  public override fun dao(): AuditDao = _auditDao.value
}
