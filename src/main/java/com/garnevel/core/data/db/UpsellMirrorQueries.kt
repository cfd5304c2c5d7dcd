/*
 * Reads and writes two JSON mirror tables, UpsellPairingMirror and UpsellEventMirror, through a
 * SQLDelight SqlDriver. The select and count methods build Query objects that run only when
 * executed, and they listen for changes on their own table. Each write runs one statement, then
 * calls notifyQueries with the table it touched, so listening queries for that table re-run.
 * Upserts use INSERT OR REPLACE, so writing an existing id overwrites the whole row. Every mapper
 * uses !!, so a NULL in the read column throws instead of being returned.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class UpsellMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows whose IsActive is 1, ordered by id. A pairing upserted with isActive 0 is
   * still counted by countUpsellPairings but is left out here.
   */
  public fun selectActiveUpsellPairings(): Query<String> = Query(1_332_846_958,
      arrayOf("UpsellPairingMirror"), driver, "UpsellMirror.sq", "selectActiveUpsellPairings",
      "SELECT Json FROM UpsellPairingMirror WHERE IsActive = 1 ORDER BY UpsellPairingId ASC") { cursor
      ->
    cursor.getString(0)!!
  }

  public fun countUpsellPairings(): Query<Long> = Query(730_259_507, arrayOf("UpsellPairingMirror"),
      driver, "UpsellMirror.sq", "countUpsellPairings",
      "SELECT COUNT(*) FROM UpsellPairingMirror") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * There is no ORDER BY, so callers must not rely on the order of the returned ids.
   */
  public fun selectUpsellPairingIds(): Query<String> = Query(500_474_285,
      arrayOf("UpsellPairingMirror"), driver, "UpsellMirror.sq", "selectUpsellPairingIds",
      "SELECT UpsellPairingId FROM UpsellPairingMirror") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Uses its own query class so that the id can be bound as a parameter. An unknown id gives an
   * empty result, not an error.
   */
  public fun selectUpsellEventById(id: String): Query<String> = SelectUpsellEventByIdQuery(id) {
      cursor ->
    cursor.getString(0)!!
  }

  public fun countUpsellEvents(): Query<Long> = Query(-1_908_295_519, arrayOf("UpsellEventMirror"),
      driver, "UpsellMirror.sq", "countUpsellEvents", "SELECT COUNT(*) FROM UpsellEventMirror") {
      cursor ->
    cursor.getLong(0)!!
  }

  public fun upsertUpsellPairing(
    id: String,
    json: String,
    isActive: Long,
  ): QueryResult<Long> {
    // The whole row is replaced, so every call must pass the intended IsActive again. For example,
    // upserting with isActive 0 hides the pairing from selectActiveUpsellPairings.
    val result = driver.execute(2_140_283_832,
        """
        |INSERT OR REPLACE INTO UpsellPairingMirror(UpsellPairingId, Json, IsActive)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, id)
          bindString(1, json)
          bindLong(2, isActive)
        }
    // Notification follows the write so listeners re-query the new data. Inside a TransacterImpl
    // transaction, the notification is held until commit.
    notifyQueries(2_140_283_832) { emit ->
      emit("UpsellPairingMirror")
    }
    return result
  }

  public fun deleteUpsellPairing(id: String): QueryResult<Long> {
    // Deleting an id that is not present changes nothing, and the returned count is 0.
    val result = driver.execute(-1_475_354_436, "DELETE FROM UpsellPairingMirror WHERE UpsellPairingId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-1_475_354_436) { emit ->
      emit("UpsellPairingMirror")
    }
    return result
  }

  public fun deleteAllUpsellPairings(): QueryResult<Long> {
    // Clears every pairing but leaves UpsellEventMirror untouched.
    val result = driver.execute(-388_390_694, "DELETE FROM UpsellPairingMirror", 0)
    notifyQueries(-388_390_694) { emit ->
      emit("UpsellPairingMirror")
    }
    return result
  }

  public fun upsertUpsellEvent(id: String, json: String): QueryResult<Long> {
    val result = driver.execute(2_084_307_850,
        """
        |INSERT OR REPLACE INTO UpsellEventMirror(UpsellEventId, Json)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, id)
          bindString(1, json)
        }
    notifyQueries(2_084_307_850) { emit ->
      emit("UpsellEventMirror")
    }
    return result
  }

  /**
   * An inner class so it can reach the outer driver. It listens only on UpsellEventMirror, so
   * pairing writes never re-run it.
   */
  private inner class SelectUpsellEventByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("UpsellEventMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("UpsellEventMirror", listener = listener)
    }

    /**
     * The same id is bound again on each execution, so a re-run after a notification looks up the
     * same event.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-914_870_513,
        """SELECT Json FROM UpsellEventMirror WHERE UpsellEventId = ?""", mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "UpsellMirror.sq:selectUpsellEventById"
  }
}
