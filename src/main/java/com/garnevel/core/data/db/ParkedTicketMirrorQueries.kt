/*
 * Holds the tickets a till has put on hold and reads them back, oldest first. upsert writes a
 * whole row; setJobStatus, setPromisedAt and rename then patch one column each, and deleteById
 * removes the row. Every write calls notifyQueries with the table name once its statement has run,
 * so a selectAll or countAll Query that a caller observes is told to run again and sees the
 * change. Each value is bound as a statement parameter, by index, in the order the SQL lists its
 * columns.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries over the held (parked) tickets. Columns come in the order of SelectAll, and upsert takes
 * its values in that same order.
 */
public class ParkedTicketMirrorQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Oldest held ticket first.
   */
  public fun <T : Any> selectAll(mapper: (
    parkedTicketId: String,
    name: String,
    linesJson: String,
    itemCount: Long,
    total: String,
    savedAt: Long,
    jobStatus: String?,
    vehiclePlateNo: String?,
    queueTicketId: String?,
    queueNo: String?,
    tableSessionId: String?,
    droppedOffAt: String?,
    promisedAt: String?,
    heldOffline: Long,
  ) -> T): Query<T> = Query(595077603, arrayOf("ParkedTicketMirror"), driver, "ParkedTicketMirror.sq",
      "selectAll", """
      |SELECT ParkedTicketId, Name, LinesJson, ItemCount, Total, SavedAt, JobStatus, VehiclePlateNo,
      |    QueueTicketId, QueueNo, TableSessionId, DroppedOffAt, PromisedAt, HeldOffline
      |FROM ParkedTicketMirror
      |ORDER BY SavedAt ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13)!!
    )
  }

  /**
   * Maps each row into SelectAll through its constructor, whose parameters follow the fourteen
   * selected columns in order. The first six columns and HeldOffline are read with !!, so a NULL
   * in any of them throws on read and never reaches the mapper.
   */
  public fun selectAll(): Query<SelectAll> = selectAll(::SelectAll)

  /**
   * COUNT(*) returns exactly one row even on an empty table, where it reads 0, so the !! on the
   * cursor value holds.
   */
  public fun countAll(): Query<Long> = Query(-713146508, arrayOf("ParkedTicketMirror"), driver, "ParkedTicketMirror.sq",
      "countAll", "SELECT COUNT(*) FROM ParkedTicketMirror") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(
    parkedTicketId: String,
    name: String,
    linesJson: String,
    itemCount: Long,
    total: String,
    savedAt: Long,
    jobStatus: String?,
    vehiclePlateNo: String?,
    queueTicketId: String?,
    queueNo: String?,
    tableSessionId: String?,
    droppedOffAt: String?,
    promisedAt: String?,
    heldOffline: Long,
  ): QueryResult<Long> {
    // On a key conflict INSERT OR REPLACE swaps the old row for the new one, so all fourteen
    // columns take the values passed here. The 14 passed with the SQL is the number of
    // placeholders the binder fills.
    val result = driver.execute(-1370593519, """
        |INSERT OR REPLACE INTO ParkedTicketMirror(
        |    ParkedTicketId, Name, LinesJson, ItemCount, Total, SavedAt, JobStatus, VehiclePlateNo,
        |    QueueTicketId, QueueNo, TableSessionId, DroppedOffAt, PromisedAt, HeldOffline)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          // Bind indices start at 0 and must line up with the column list above; moving one column
          // means renumbering every bind after it.
          bindString(0, parkedTicketId)
          bindString(1, name)
          bindString(2, linesJson)
          bindLong(3, itemCount)
          bindString(4, total)
          bindLong(5, savedAt)
          // The nullable columns also go through bindString, and a null argument is stored as SQL
          // NULL.
          bindString(6, jobStatus)
          bindString(7, vehiclePlateNo)
          bindString(8, queueTicketId)
          bindString(9, queueNo)
          bindString(10, tableSessionId)
          bindString(11, droppedOffAt)
          bindString(12, promisedAt)
          bindLong(13, heldOffline)
        }
    // Listeners are notified whether or not a row changed, so an observed selectAll runs again
    // even after a write that matched nothing.
    notifyQueries(-1370593519) { emit ->
      emit("ParkedTicketMirror")
    }
    return result
  }

  public fun setJobStatus(jobStatus: String?, id: String): QueryResult<Long> {
    // Only JobStatus changes and SavedAt is kept, so the ticket keeps its place in the selectAll
    // order. An unknown id changes no rows and the result reads 0.
    val result = driver.execute(-517413841, "UPDATE ParkedTicketMirror SET JobStatus = ? WHERE ParkedTicketId = ?", 2) {
          bindString(0, jobStatus)
          bindString(1, id)
        }
    notifyQueries(-517413841) { emit ->
      emit("ParkedTicketMirror")
    }
    return result
  }

  public fun setPromisedAt(promisedAt: String?, id: String): QueryResult<Long> {
    val result = driver.execute(1316758172, "UPDATE ParkedTicketMirror SET PromisedAt = ? WHERE ParkedTicketId = ?", 2) {
          bindString(0, promisedAt)
          bindString(1, id)
        }
    notifyQueries(1316758172) { emit ->
      emit("ParkedTicketMirror")
    }
    return result
  }

  public fun rename(name: String, id: String): QueryResult<Long> {
    val result = driver.execute(-1466792672, "UPDATE ParkedTicketMirror SET Name = ? WHERE ParkedTicketId = ?", 2) {
          bindString(0, name)
          bindString(1, id)
        }
    notifyQueries(-1466792672) { emit ->
      emit("ParkedTicketMirror")
    }
    return result
  }

  /**
   * The result is the number of rows deleted, which is 0 when the id is not stored.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(393155839, "DELETE FROM ParkedTicketMirror WHERE ParkedTicketId = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(393155839) { emit ->
      emit("ParkedTicketMirror")
    }
    return result
  }
}
