/*
 * Manages queued drain work in the BrokeredMessage table. Rows inserted here carry the subscriber
 * 'DrainService', and every read filters on that subscriber. Reads return rows in id order, either
 * as limited batches or as pages bounded by an id range; other reads count pending or repeatedly
 * failing entities. Each read is a Query whose listener is registered on BrokeredMessage, and
 * every write then calls notifyQueries for that same table, so live queries learn of any insert,
 * update or delete done through this class. Row-returning reads come in pairs: a generic form
 * takes a mapper over the selected columns, and a convenience form builds the matching row type.
 * Statements with collection arguments build their SQL per call, since the placeholder count
 * follows the collection size.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Holds the driver through TransacterImpl and exposes each Outbox.sq statement as a method.
 */
class OutboxQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the oldest rows first: the statement orders by BrokeredMessageId ascending and stops
   * after limit rows. Columns are read by position 0 to 8 in SELECT order. Positions 0, 5 and 7
   * (id, Attempts, Timestamp) are asserted non-null, so a NULL in any of them throws when the row
   * is mapped.
   */
  public fun <T : Any> takeDrainBatch(limit: Long, mapper: (
    id: Long,
    operation: String?,
    entity: String?,
    entityId: String?,
    routingKey: String?,
    attempts: Long,
    lastError: String?,
    timestamp: String,
    lastAttemptAt: String?,
  ) -> T): Query<T> = TakeDrainBatchQuery(limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)
    )
  }

  public fun takeDrainBatch(limit: Long): Query<TakeDrainBatch> = takeDrainBatch(limit) { id, operation, entity, entityId, routingKey, attempts, lastError, timestamp, lastAttemptAt ->
    TakeDrainBatch(
      id,
      operation,
      entity,
      entityId,
      routingKey,
      attempts,
      lastError,
      timestamp,
      lastAttemptAt
    )
  }

  /**
   * Works like takeDrainBatch but keeps only rows whose Entity is in entities. For example,
   * entities {Customer, Order} with limit 50 yields up to 50 of the lowest-id rows of either type.
   * Rows with a NULL Entity never match the IN list.
   */
  public fun <T : Any> takeDrainBatchForEntities(entities: Collection<String>, limit: Long, mapper: (
    id: Long,
    operation: String?,
    entity: String?,
    entityId: String?,
    routingKey: String?,
    attempts: Long,
    lastError: String?,
    timestamp: String,
    lastAttemptAt: String?,
  ) -> T): Query<T> = TakeDrainBatchForEntitiesQuery(entities, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)
    )
  }

  public fun takeDrainBatchForEntities(entities: Collection<String>, limit: Long): Query<TakeDrainBatchForEntities> = takeDrainBatchForEntities(entities, limit) { id, operation, entity, entityId, routingKey, attempts, lastError, timestamp, lastAttemptAt ->
    TakeDrainBatchForEntities(
      id,
      operation,
      entity,
      entityId,
      routingKey,
      attempts,
      lastError,
      timestamp,
      lastAttemptAt
    )
  }

  /**
   * Returns each distinct EntityId that has a pending Customer Create row. EntityId is read as
   * nullable; if such rows hold a NULL EntityId, a single null value appears in the results,
   * because DISTINCT groups NULLs together.
   */
  public fun <T : Any> pendingCustomerCreationIds(mapper: (entityId: String?) -> T): Query<T> = Query(776_170_985, arrayOf("BrokeredMessage"), driver, "Outbox.sq", "pendingCustomerCreationIds", """
  |SELECT DISTINCT EntityId FROM BrokeredMessage
  |WHERE Subscriber = 'DrainService' AND Entity = 'Customer' AND Operation = 'Create'
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun pendingCustomerCreationIds(): Query<PendingCustomerCreationIds> = pendingCustomerCreationIds { entityId ->
    PendingCustomerCreationIds(
      entityId
    )
  }

  /**
   * Yields one row holding the highest BrokeredMessageId among matching rows. MAX over no rows
   * gives NULL, which is why id is nullable. That id fits as the throughId bound of
   * takeDrainPageForEntities, so rows inserted later fall outside the range.
   */
  public fun <T : Any> lastDrainClaimForEntities(entities: Collection<String>, mapper: (id: Long?) -> T): Query<T> =
      LastDrainClaimForEntitiesQuery(entities) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun lastDrainClaimForEntities(entities: Collection<String>): Query<LastDrainClaimForEntities> = lastDrainClaimForEntities(entities) { id ->
    LastDrainClaimForEntities(
      id
    )
  }

  /**
   * Pages through rows with afterId < BrokeredMessageId <= throughId, in id order. Passing the
   * last id of one page back as afterId moves to the next page. For example, afterId 0, throughId
   * 120 and limit 50 returns ids up to the 50th match. Because rows come in ascending id order, an
   * empty page means no rows remain in the range.
   */
  public fun <T : Any> takeDrainPageForEntities(
    entities: Collection<String>,
    afterId: Long,
    throughId: Long,
    limit: Long,
    mapper: (
      id: Long,
      operation: String?,
      entity: String?,
      entityId: String?,
      routingKey: String?,
      attempts: Long,
      lastError: String?,
      timestamp: String,
      lastAttemptAt: String?,
    ) -> T,
  ): Query<T> = TakeDrainPageForEntitiesQuery(entities, afterId, throughId, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getString(8)
    )
  }

  public fun takeDrainPageForEntities(
    entities: Collection<String>,
    afterId: Long,
    throughId: Long,
    limit: Long,
  ): Query<TakeDrainPageForEntities> = takeDrainPageForEntities(entities, afterId, throughId, limit) { id, operation, entity, entityId, routingKey, attempts, lastError, timestamp, lastAttemptAt ->
    TakeDrainPageForEntities(
      id,
      operation,
      entity,
      entityId,
      routingKey,
      attempts,
      lastError,
      timestamp,
      lastAttemptAt
    )
  }

  /**
   * Returns the distinct non-null EntityIds pending for one entity type. The SQL drops NULL
   * EntityIds, which is what lets the mapper assert non-null on column 0.
   */
  public fun pendingEntityIds(entity: String?): Query<String> = PendingEntityIdsQuery(entity) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Counts distinct (Entity, EntityId) pairs rather than rows. For example, rows (Customer, 1),
   * (Customer, 1) and (Order, 7) give 2.
   */
  public fun pendingDrainCount(): Query<Long> = Query(622_699_753, arrayOf("BrokeredMessage"),
      driver, "Outbox.sq", "pendingDrainCount", """
  |SELECT COUNT(*) FROM (
  |    SELECT DISTINCT Entity, EntityId FROM BrokeredMessage WHERE Subscriber = 'DrainService'
  |)
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts distinct (Entity, EntityId) pairs with at least one row whose Attempts is minAttempts
   * or more. With minAttempts 3, a pair with rows at 1 and 4 attempts counts once.
   */
  public fun stuckDrainCount(minAttempts: Long): Query<Long> = StuckDrainCountQuery(minAttempts) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Queues one row for the 'DrainService' subscriber. Attempts, LastError and LastAttemptAt are
   * not set by this statement, and timestamp is the only non-null parameter.
   */
  public fun enqueueDrain(
    operation: String?,
    entity: String?,
    entityId: String?,
    routingKey: String?,
    timestamp: String,
  ): QueryResult<Long> {

    val result = driver.execute(2011415029, """
        |INSERT INTO BrokeredMessage(Subscriber, Operation, Entity, EntityId, RoutingKey, Timestamp)
        |VALUES ('DrainService', ?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, operation)
          bindString(1, entity)
          bindString(2, entityId)
          bindString(3, routingKey)
          bindString(4, timestamp)
        }
    // Tells every listener registered on BrokeredMessage that the table changed, so active reads
    // such as pendingDrainCount can pick up the new row.
    notifyQueries(2011415029) { emit ->
      emit("BrokeredMessage")
    }
    return result
  }

  /**
   * Records an attempt on each listed row: Attempts goes up by one, and LastError and
   * LastAttemptAt are overwritten, so only the latest error is kept.
   */
  public fun recordAttempt(
    error: String?,
    at: String?,
    ids: Collection<Long>,
  ): QueryResult<Long> {
    // Placeholders for ids follow the two leading parameters. For example, ids [10, 11] produce an
    // IN list of two placeholders bound at indexes 2 and 3, for 4 arguments in all.
    val idsPlaceholders = createArguments(count = ids.size)
    val result = driver.execute(null, """
    |UPDATE BrokeredMessage
    |SET Attempts = Attempts + 1, LastError = ?, LastAttemptAt = ?
    |WHERE BrokeredMessageId IN $idsPlaceholders
    """.trimMargin(), 2 + ids.size) {
          bindString(0, error)
          bindString(1, at)
          ids.forEachIndexed { index, id ->
            bindLong(2 + index, id)
          }
        }
    notifyQueries(15_635_639) { emit ->
      emit("BrokeredMessage")
    }
    return result
  }

  /**
   * Removes the listed rows by id, whatever their subscriber. The SQL is built with ids.size
   * placeholders, bound from index 0.
   */
  public fun deleteProcessed(ids: Collection<Long>): QueryResult<Long> {
    val result = driver.execute(null, "DELETE FROM BrokeredMessage WHERE BrokeredMessageId IN ${createArguments(count = ids.size)}", ids.size) {
          ids.forEachIndexed { index, id ->
            bindLong(0 + index, id)
          }
        }
    notifyQueries(-1_656_617_314) { emit ->
      emit("BrokeredMessage")
    }
    return result
  }

  /**
   * Removes every row for one Entity and EntityId pair, whatever its subscriber, since this
   * statement has no Subscriber filter.
   */
  public fun deleteForEntity(entity: String?, entityId: String?): QueryResult<Long> {
    // NULL values can only be matched with IS, not with =
    val result = driver.execute(null, "DELETE FROM BrokeredMessage WHERE Entity ${ if (entity == null) "IS" else "=" } ? AND EntityId ${ if (entityId == null) "IS" else "=" } ?", 2) {
      bindString(0, entity)
      bindString(1, entityId)
    }
    notifyQueries(116_563_292) { emit ->
      emit("BrokeredMessage")
    }
    return result
  }

  /**
   * Backs takeDrainBatch. The listener hooks tie it to BrokeredMessage, so notifyQueries calls
   * from the write methods reach it.
   */
  private inner class TakeDrainBatchQuery<out T : Any>(
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("BrokeredMessage", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("BrokeredMessage", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_942_931_438, """
    |SELECT BrokeredMessageId, Operation, Entity, EntityId, RoutingKey, Attempts, LastError, Timestamp, LastAttemptAt
    |FROM BrokeredMessage
    |WHERE Subscriber = 'DrainService'
    |ORDER BY BrokeredMessageId ASC
    |LIMIT ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, limit)
    }

    override fun toString(): String = "Outbox.sq:takeDrainBatch"
  }

  private inner class TakeDrainBatchForEntitiesQuery<out T : Any>(
    public val entities: Collection<String>,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("BrokeredMessage", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("BrokeredMessage", listener = listener)
    }

    /**
     * Parameters bind in SQL order: entity names first at indexes 0 to n-1, then limit at index n.
     * With three entities, limit binds at index 3 and the statement takes four arguments.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val entitiesPlaceholders = createArguments(count = entities.size)
      return driver.executeQuery(null, """
      |SELECT BrokeredMessageId, Operation, Entity, EntityId, RoutingKey, Attempts, LastError, Timestamp, LastAttemptAt
      |FROM BrokeredMessage
      |WHERE Subscriber = 'DrainService' AND Entity IN $entitiesPlaceholders
      |ORDER BY BrokeredMessageId ASC
      |LIMIT ?
      """.trimMargin(), mapper, 1 + entities.size) {
              entities.forEachIndexed { index, entity ->
                bindString(0 + index, entity)
              }
              bindLong(entities.size, limit)
            }
    }

    override fun toString(): String = "Outbox.sq:takeDrainBatchForEntities"
  }

  private inner class LastDrainClaimForEntitiesQuery<out T : Any>(
    public val entities: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("BrokeredMessage", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("BrokeredMessage", listener = listener)
    }

    /**
     * Only the entity names are bound, so the argument count equals entities.size.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val entitiesPlaceholders = createArguments(count = entities.size)
      return driver.executeQuery(null, """
      |SELECT MAX(BrokeredMessageId) FROM BrokeredMessage
      |WHERE Subscriber = 'DrainService' AND Entity IN $entitiesPlaceholders
      """.trimMargin(), mapper, entities.size) {
      entities.forEachIndexed { index, entity ->
                bindString(0 + index, entity)
              }
            }
    }

    override fun toString(): String = "Outbox.sq:lastDrainClaimForEntities"
  }

  private inner class TakeDrainPageForEntitiesQuery<out T : Any>(
    public val entities: Collection<String>,
    public val afterId: Long,
    public val throughId: Long,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("BrokeredMessage", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("BrokeredMessage", listener = listener)
    }

    /**
     * With entities {Customer, Order}, the names bind at 0 and 1, afterId at 2, throughId at 3 and
     * limit at 4, matching the 3 + entities.size count.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val entitiesPlaceholders = createArguments(count = entities.size)
      return driver.executeQuery(null, """
      |SELECT BrokeredMessageId, Operation, Entity, EntityId, RoutingKey, Attempts, LastError, Timestamp, LastAttemptAt
      |FROM BrokeredMessage
      |WHERE Subscriber = 'DrainService' AND Entity IN $entitiesPlaceholders
      |AND BrokeredMessageId > ? AND BrokeredMessageId <= ?
      |ORDER BY BrokeredMessageId ASC
      |LIMIT ?
      """.trimMargin(), mapper, 3 + entities.size) {
      entities.forEachIndexed { index, entity ->
                bindString(0 + index, entity)
              }
              bindLong(entities.size, afterId)
              bindLong(1 + entities.size, throughId)
              bindLong(2 + entities.size, limit)
            }
    }

    override fun toString(): String = "Outbox.sq:takeDrainPageForEntities"
  }

  private inner class PendingEntityIdsQuery<out T : Any>(
    public val entity: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("BrokeredMessage", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("BrokeredMessage", listener = listener)
    }

    /**
     * The SQL uses IS when entity is null and = otherwise, so a null argument matches rows whose
     * Entity is NULL instead of matching nothing.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT DISTINCT EntityId FROM BrokeredMessage
    |WHERE Subscriber = 'DrainService' AND Entity ${ if (entity == null) "IS" else "=" } ? AND EntityId IS NOT NULL
    """.trimMargin(), mapper, 1) {
      bindString(0, entity)
    }

    override fun toString(): String = "Outbox.sq:pendingEntityIds"
  }

  private inner class StuckDrainCountQuery<out T : Any>(
    public val minAttempts: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("BrokeredMessage", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("BrokeredMessage", listener = listener)
    }

    /**
     * Binds minAttempts into the inner query's Attempts filter. The outer COUNT always yields
     * exactly one row, so column 0 is safe to assert non-null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_433_659_758, """
    |SELECT COUNT(*) FROM (
    |    SELECT DISTINCT Entity, EntityId FROM BrokeredMessage
    |    WHERE Subscriber = 'DrainService' AND Attempts >= ?
    |)
    """.trimMargin(), mapper, 1) {
      bindLong(0, minAttempts)
    }

    override fun toString(): String = "Outbox.sq:stuckDrainCount"
  }
}
