/*
 * Reads and writes barcode-to-product rows in the ProductBarcodeMirror table through a SqlDelight
 * driver. Each write runs its statement and then notifies listeners registered under that table
 * name. As a result, a live selectProductIdByBarcode query re-runs after any insert or delete.
 */
package com.garnevel.core.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class ProductBarcodeMirrorQueries(driver: SqlDriver) : TransacterImpl(driver) {
  /**
   * Yields at most one id because of LIMIT 1, and getString(0)!! throws if that column comes back
   * null.
   */
  public fun selectProductIdByBarcode(barcode: String): Query<String> =
      SelectProductIdByBarcodeQuery(barcode) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * With INSERT OR REPLACE, a row that conflicts with an existing key replaces the old row instead
   * of failing.
   */
  public fun insert(barcode: String, productId: String): QueryResult<Long> {
    val result = driver.execute(-884908463,
        """INSERT OR REPLACE INTO ProductBarcodeMirror(Barcode, ProductId) VALUES (?, ?)""", 2) {
          bindString(0, barcode)
          bindString(1, productId)
        }
    notifyQueries(-884908463) { emit ->
      emit("ProductBarcodeMirror")
    }
    return result
  }

  /**
   * Removes every barcode row of the product; a product with none deletes zero rows and still
   * notifies listeners.
   */
  public fun deleteByProductId(productId: String): QueryResult<Long> {
    val result = driver.execute(-2119857520,
        """DELETE FROM ProductBarcodeMirror WHERE ProductId = ?""", 1) {
          bindString(0, productId)
        }
    notifyQueries(-2119857520) { emit ->
      emit("ProductBarcodeMirror")
    }
    return result
  }

  private inner class SelectProductIdByBarcodeQuery<out T : Any>(
    public val barcode: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener is keyed by the same table name the write methods emit, which is what links
     * writes to this query.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("ProductBarcodeMirror", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("ProductBarcodeMirror", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(889496723,
        """SELECT ProductId FROM ProductBarcodeMirror WHERE Barcode = ? LIMIT 1""", mapper, 1) {
      bindString(0, barcode)
    }

    override fun toString(): String = "ProductBarcodeMirror.sq:selectProductIdByBarcode"
  }
}
