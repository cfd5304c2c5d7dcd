/*
 * Keeps a per-scope journal for shopping voucher operations in SQLite through the given SqlDriver:
 * a pending row with request, prepared and authorization JSON and a local-complete flag, effect
 * states, cached server record JSON, and drain claims that link an operation to BrokeredMessage
 * outbox rows. Each write method runs one statement and then notifies the table it changed, so any
 * Query returned here that listens on that table re-runs. Claims are captured from outbox rows
 * above an ID, a completion copy of the pending row is kept while its operation still holds
 * claims, and acknowledging claims lets removeAcknowledgedCompletions drop copies with none left.
 * retainCompletion reads ShoppingVoucherPending, so it has to run before deletePending for the
 * same scope.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class ShoppingVoucherJournalQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position in the order of the SELECT in SelectPendingQuery. Every column
   * except AuthorizationJson is asserted non-null, so a NULL in any other column throws during
   * mapping.
   */
  public fun <T : Any> selectPending(scope: String, mapper: (
    scope: String,
    operationId: String,
    requestJson: String,
    preparedJson: String,
    authorizationJson: String?,
    localComplete: Long,
  ) -> T): Query<T> = SelectPendingQuery(scope) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!
    )
  }

  /**
   * Same query as above, mapped straight into the ShoppingVoucherPending row type.
   */
  public fun selectPending(scope: String): Query<ShoppingVoucherPending> = selectPending(scope) {
      Scope, OperationId, RequestJson, PreparedJson, AuthorizationJson, LocalComplete ->
    ShoppingVoucherPending(
      Scope,
      OperationId,
      RequestJson,
      PreparedJson,
      AuthorizationJson,
      LocalComplete
    )
  }

  /**
   * Index 0 is EffectId and index 1 is State, following the SELECT in SelectEffectsQuery.
   */
  public fun <T : Any> selectEffects(scope: String, mapper: (effectId: String, state: String) -> T): Query<T> = SelectEffectsQuery(scope) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun selectEffects(scope: String): Query<SelectEffects> = selectEffects(scope) { EffectId, State ->
    SelectEffects(
      EffectId,
      State
    )
  }

  /**
   * Yields only the Json column, and no rows when nothing matches all three keys.
   */
  public fun selectServerRecord(
    Scope: String,
    Entity: String,
    EntityId: String,
  ): Query<String> = SelectServerRecordQuery(Scope, Entity, EntityId) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * coalesce makes the result a single row even when BrokeredMessage is empty: IDs 3 and 7 give 7,
   * and no rows give 0. The value can be passed as afterId to captureDrainClaims. The query
   * re-runs when BrokeredMessage changes.
   */
  public fun lastOutboxId(): Query<Long> = Query(223597575, arrayOf("BrokeredMessage"), driver, "ShoppingVoucherJournal.sq", "lastOutboxId", "SELECT coalesce(max(BrokeredMessageId), 0) FROM BrokeredMessage") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts claim rows, not distinct outbox IDs. If two operations both claimed outbox 6, ids [6]
   * gives 2.
   */
  public fun protectedClaimCount(ids: Collection<Long>): Query<Long> =
      ProtectedClaimCountQuery(ids) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A null entity or entityId matches NULL columns, because the query switches to IS for that
   * argument.
   */
  public fun protectedEntityClaimCount(entity: String?, entityId: String?): Query<Long> =
      ProtectedEntityClaimCountQuery(entity, entityId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns each requested outbox ID that still has at least one claim, once per ID.
   */
  public fun protectedClaims(ids: Collection<Long>): Query<Long> =
      ProtectedClaimsQuery(ids) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * AuthorizationJson and LocalComplete are not bound and take whatever the table gives them on
   * insert. The result is what the driver reports for the statement.
   */
  public fun insertPending(
    scope: String,
    operationId: String,
    requestJson: String,
    preparedJson: String,
  ): QueryResult<Long> {
    val result = driver.execute(1467407909,
        """
    |INSERT INTO ShoppingVoucherPending(Scope, OperationId, RequestJson, PreparedJson) VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
          bindString(0, scope)
          bindString(1, operationId)
          bindString(2, requestJson)
          bindString(3, preparedJson)
        }
    // Notification follows the write, so listeners of selectPending re-run and see the new row.
    notifyQueries(1467407909) { emit ->
      emit("ShoppingVoucherPending")
    }
    return result
  }

  /**
   * Passing null clears the authorization. Every pending row with this scope is updated.
   */
  public fun authorizePending(json: String?, scope: String): QueryResult<Long> {
    val result = driver.execute(1540193927,
        """
    |UPDATE ShoppingVoucherPending SET AuthorizationJson = ? WHERE Scope = ?
    """.trimMargin(), 2) {
          bindString(0, json)
          bindString(1, scope)
        }
    notifyQueries(1540193927) { emit ->
      emit("ShoppingVoucherPending")
    }
    return result
  }

  /**
   * Sets the flag on every pending row of the scope. Nothing ever sets it back to 0.
   */
  public fun completeLocal(scope: String): QueryResult<Long> {
    val result = driver.execute(-1466176711,
        """UPDATE ShoppingVoucherPending SET LocalComplete = 1 WHERE Scope = ?""", 1) {
          bindString(0, scope)
        }
    notifyQueries(-1466176711) { emit ->
      emit("ShoppingVoucherPending")
    }
    return result
  }

  /**
   * Removes only pending rows. Effects, server records, claims and completion copies stay, so call
   * retainCompletion first if a copy is needed.
   */
  public fun deletePending(scope: String): QueryResult<Long> {
    val result = driver.execute(1774143219,
        """DELETE FROM ShoppingVoucherPending WHERE Scope = ?""", 1) {
          bindString(0, scope)
        }
    notifyQueries(1774143219) { emit ->
      emit("ShoppingVoucherPending")
    }
    return result
  }

  /**
   * INSERT OR REPLACE deletes any row that conflicts on a uniqueness constraint and inserts the
   * new one, so setting an existing effect overwrites its state.
   */
  public fun setEffect(
    scope: String,
    effectId: String,
    state: String,
  ): QueryResult<Long> {
    val result = driver.execute(370294170,
        """
    |INSERT OR REPLACE INTO ShoppingVoucherEffect(Scope, EffectId, State) VALUES (?, ?, ?)
    """.trimMargin(), 3) {
          bindString(0, scope)
          bindString(1, effectId)
          bindString(2, state)
        }
    notifyQueries(370294170) { emit ->
      emit("ShoppingVoucherEffect")
    }
    return result
  }

  /**
   * Clears every effect of the scope. Only listeners on ShoppingVoucherEffect are notified.
   */
  public fun deleteEffects(scope: String): QueryResult<Long> {
    val result = driver.execute(622802526, """DELETE FROM ShoppingVoucherEffect WHERE Scope = ?""",
        1) {
          bindString(0, scope)
        }
    notifyQueries(622802526) { emit ->
      emit("ShoppingVoucherEffect")
    }
    return result
  }

  /**
   * Rewrites the cached JSON for one entity in the scope when it conflicts on a uniqueness
   * constraint.
   */
  public fun upsertServerRecord(
    Scope: String,
    Entity: String,
    EntityId: String,
    Json: String,
  ): QueryResult<Long> {
    val result = driver.execute(947417884,
        """
    |INSERT OR REPLACE INTO ShoppingVoucherServerRecord(Scope, Entity, EntityId, Json) VALUES (?, ?, ?, ?)
    """.trimMargin(), 4) {
          bindString(0, Scope)
          bindString(1, Entity)
          bindString(2, EntityId)
          bindString(3, Json)
        }
    notifyQueries(947417884) { emit ->
      emit("ShoppingVoucherServerRecord")
    }
    return result
  }

  /**
   * Adds one claim per outbox row whose ID is greater than afterId. With afterId 5 and outbox IDs
   * 4, 6 and 9, it inserts (operation, 6) and (operation, 9). A null afterId makes the comparison
   * NULL, so no rows are claimed.
   */
  public fun captureDrainClaims(operation: String, afterId: Long?): QueryResult<Long> {
    val result = driver.execute(-166350974, """
    |INSERT INTO ShoppingVoucherDrainClaim(OperationId, OutboxId)
    |SELECT ?, BrokeredMessageId FROM BrokeredMessage WHERE BrokeredMessageId > ?
    """.trimMargin(), 2) {
          bindString(0, operation)
          bindLong(1, afterId)
        }
    notifyQueries(-166350974) { emit ->
      emit("ShoppingVoucherDrainClaim")
    }
    return result
  }

  /**
   * Copies the scope's pending rows into ShoppingVoucherCompletion, but only for operations that
   * still hold a drain claim. A null AuthorizationJson is stored as an empty string. If
   * captureDrainClaims found nothing for the operation, no copy is made.
   */
  public fun retainCompletion(scope: String): QueryResult<Long> {
    val result = driver.execute(-152544294, """
    |INSERT INTO ShoppingVoucherCompletion(OperationId, Scope, RequestJson, PreparedJson, AuthorizationJson)
    |SELECT OperationId, Scope, RequestJson, PreparedJson, coalesce(AuthorizationJson, '') FROM ShoppingVoucherPending
    |WHERE Scope = ? AND EXISTS (SELECT 1 FROM ShoppingVoucherDrainClaim WHERE ShoppingVoucherDrainClaim.OperationId = ShoppingVoucherPending.OperationId)
    """.trimMargin(), 1) {
          bindString(0, scope)
        }
    notifyQueries(-152544294) { emit ->
      emit("ShoppingVoucherCompletion")
    }
    return result
  }

  public fun acknowledgeClaims(ids: Collection<Long>): QueryResult<Long> {
    // One placeholder is built per ID. The statement text changes with the count, so it is run
    // with a null identifier instead of a fixed one.
    val idsIndexes = createArguments(count = ids.size)
    val result = driver.execute(null,
        """DELETE FROM ShoppingVoucherDrainClaim WHERE OutboxId IN $idsIndexes""",
        ids.size) {
          // Binding follows the collection's iteration order, matching the placeholders one for
          // one.
          ids.forEachIndexed { index, id ->
            bindLong(index, id)
          }
        }
    notifyQueries(-1220542598) { emit ->
      emit("ShoppingVoucherDrainClaim")
    }
    return result
  }

  /**
   * Run after acknowledgeClaims. If operation A's last claims were just deleted and operation B
   * still holds one, only A's completion row is removed.
   */
  public fun removeAcknowledgedCompletions(): QueryResult<Long> {
    val result = driver.execute(71278610, """
    |DELETE FROM ShoppingVoucherCompletion WHERE NOT EXISTS
    |(SELECT 1 FROM ShoppingVoucherDrainClaim WHERE ShoppingVoucherDrainClaim.OperationId = ShoppingVoucherCompletion.OperationId)
    """.trimMargin(), 0)
    notifyQueries(71278610) { emit ->
      emit("ShoppingVoucherCompletion")
    }
    return result
  }

  /**
   * Fixes the scope when the Query is built. Listeners are registered on ShoppingVoucherPending
   * only, so changes to other tables do not re-run it.
   */
  private inner class SelectPendingQuery<out T : Any>(
    public val scope: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ShoppingVoucherPending", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ShoppingVoucherPending", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1592595838, """SELECT ShoppingVoucherPending.Scope, ShoppingVoucherPending.OperationId, ShoppingVoucherPending.RequestJson, ShoppingVoucherPending.PreparedJson, ShoppingVoucherPending.AuthorizationJson, ShoppingVoucherPending.LocalComplete FROM ShoppingVoucherPending WHERE Scope = ?""",
        mapper, 1) {
      bindString(0, scope)
    }

    override fun toString(): String = "ShoppingVoucherJournal.sq:selectPending"
  }

  private inner class SelectEffectsQuery<out T : Any>(
    public val scope: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ShoppingVoucherEffect", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ShoppingVoucherEffect", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1551030765, """SELECT EffectId, State FROM ShoppingVoucherEffect WHERE Scope = ?""",
        mapper, 1) {
      bindString(0, scope)
    }

    override fun toString(): String = "ShoppingVoucherJournal.sq:selectEffects"
  }

  private inner class SelectServerRecordQuery<out T : Any>(
    public val Scope: String,
    public val Entity: String,
    public val EntityId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ShoppingVoucherServerRecord", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ShoppingVoucherServerRecord", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-787725463, """SELECT Json FROM ShoppingVoucherServerRecord WHERE Scope = ? AND Entity = ? AND EntityId = ?""",
        mapper, 3) {
      bindString(0, Scope)
      bindString(1, Entity)
      bindString(2, EntityId)
    }

    override fun toString(): String = "ShoppingVoucherJournal.sq:selectServerRecord"
  }

  /**
   * Re-runs when ShoppingVoucherDrainClaim changes, for example after captureDrainClaims or
   * acknowledgeClaims.
   */
  private inner class ProtectedClaimCountQuery<out T : Any>(
    public val ids: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ShoppingVoucherDrainClaim", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ShoppingVoucherDrainClaim", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The placeholder list is rebuilt on each execution from the current size of ids.
      val idsIndexes = createArguments(count = ids.size)
      return driver.executeQuery(null, """SELECT count(*) FROM ShoppingVoucherDrainClaim WHERE OutboxId IN $idsIndexes""",
          mapper, ids.size) {
            ids.forEachIndexed { index, id ->
              bindLong(index, id)
            }
          }
    }

    override fun toString(): String = "ShoppingVoucherJournal.sq:protectedClaimCount"
  }

  private inner class ProtectedEntityClaimCountQuery<out T : Any>(
    public val entity: String?,
    public val entityId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // It listens on both tables because the count joins claims to outbox rows, and a change in
      // either can change the result.
      driver.addListener("ShoppingVoucherDrainClaim", "BrokeredMessage", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ShoppingVoucherDrainClaim", "BrokeredMessage", listener = listener)
    }

    /**
     * The operator is chosen per argument because `= NULL` never matches in SQL. entity "Voucher"
     * with entityId null gives `Entity = ? AND EntityId IS ?`, and both are still bound as strings
     * or NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null,
        """
    |SELECT count(*) FROM ShoppingVoucherDrainClaim JOIN BrokeredMessage ON OutboxId = BrokeredMessageId
    |WHERE Entity ${if (entity == null) "IS" else "="} ? AND EntityId ${if (entityId != null)
        "="
    else "IS"} ?
    """.trimMargin(), mapper, 2) {
          bindString(0, entity)
          bindString(1, entityId)
        }

    override fun toString(): String = "ShoppingVoucherJournal.sq:protectedEntityClaimCount"
  }

  private inner class ProtectedClaimsQuery<out T : Any>(
    public val ids: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ShoppingVoucherDrainClaim", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ShoppingVoucherDrainClaim", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // Same dynamic placeholder list as protectedClaimCount. DISTINCT removes duplicates when
      // several operations claimed the same outbox ID.
      val idsIndexes = createArguments(count = ids.size)
      return driver.executeQuery(null, """SELECT DISTINCT OutboxId FROM ShoppingVoucherDrainClaim WHERE OutboxId IN $idsIndexes""",
          mapper, ids.size) {
            ids.forEachIndexed { index, id ->
              bindLong(index, id)
            }
          }
    }

    override fun toString(): String = "ShoppingVoucherJournal.sq:protectedClaims"
  }
}
