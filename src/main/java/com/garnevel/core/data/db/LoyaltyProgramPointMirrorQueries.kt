/*
 * Stores loyalty program points in LoyaltyProgramPointMirror as one JSON string per point, each
 * tied to a ticket id. The two parameterized reads are private inner Query subclasses that bind
 * their argument each time they run and register listeners on the table through the driver.
 * upsertLoyaltyProgramPoint notifies that table, so those queries and countAll re-run after it.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class LoyaltyProgramPointMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun selectLoyaltyProgramPointById(id: String): Query<String> =
      SelectLoyaltyProgramPointByIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Yields the Json of every point for the ticket, or an empty result when none match; the SQL
   * fixes no order.
   */
  public fun selectLoyaltyProgramPointsByTicket(ticketId: String): Query<String> =
      SelectLoyaltyProgramPointsByTicketQuery(ticketId) { cursor ->
    cursor.getString(0)!!
  }

  public fun countAll(): Query<Long> = Query(1488155511, arrayOf("LoyaltyProgramPointMirror"),
      driver, "LoyaltyProgramPointMirror.sq", "countAll",
      "SELECT COUNT(*) FROM LoyaltyProgramPointMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A conflicting row is replaced, not merged, so all three columns come from this call.
   */
  public fun upsertLoyaltyProgramPoint(
    id: String,
    json: String,
    ticketId: String,
  ): QueryResult<Long> {
    val result = driver.execute(859687006,
        """
    |INSERT OR REPLACE INTO LoyaltyProgramPointMirror(LoyaltyProgramPointId, Json, TicketId)
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
      bindString(0, id)
      bindString(1, json)
      bindString(2, ticketId)
    }
    notifyQueries(859687006) { emit ->
      emit("LoyaltyProgramPointMirror")
    }
    return result
  }

  /**
   * Keeps id so that execute binds it fresh on every run, including re-runs triggered by
   * listeners.
   */
  private inner class SelectLoyaltyProgramPointByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening covers the whole table, so any write to LoyaltyProgramPointMirror notifies this
     * query, not only writes to this id.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("LoyaltyProgramPointMirror"), listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("LoyaltyProgramPointMirror"), listener = listener)
    }

    /**
     * The trailing 1 is the bound-parameter count and must match the single placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1488922339,
        """SELECT Json FROM LoyaltyProgramPointMirror WHERE LoyaltyProgramPointId = ?""", mapper, 1)
        {
      bindString(0, id)
    }

    override fun toString(): String = "LoyaltyProgramPointMirror.sq:selectLoyaltyProgramPointById"
  }

  /**
   * Follows the same pattern as the id query but filters on TicketId, so one ticket can yield many
   * rows.
   */
  private inner class SelectLoyaltyProgramPointsByTicketQuery<out T : Any>(
    public val ticketId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("LoyaltyProgramPointMirror"), listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("LoyaltyProgramPointMirror"), listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2018435195,
        """SELECT Json FROM LoyaltyProgramPointMirror WHERE TicketId = ?""", mapper, 1) {
      bindString(0, ticketId)
    }

    override fun toString(): String =
        "LoyaltyProgramPointMirror.sq:selectLoyaltyProgramPointsByTicket"
  }
}
