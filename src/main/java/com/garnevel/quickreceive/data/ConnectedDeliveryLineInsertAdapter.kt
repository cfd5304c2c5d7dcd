/*
 * Writes a ConnectedDeliveryLineEntity as one connected_delivery_lines row, with createQuery
 * giving the eighteen-column INSERT OR REPLACE statement and bind filling each placeholder in the
 * same order. Four optional fields become SQL NULL when absent, and the boolean flag is stored as
 * an integer; a conflicting key replaces the existing row.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class ConnectedDeliveryLineInsertAdapter : EntityInsertAdapter<ConnectedDeliveryLineEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `connected_delivery_lines` (`lineKey`,`deliveryKey`,`accountNo`,`connectionId`,`deliveryId`,`deliveryLineId`,`vendorProductId`,`vendorProductRevision`,`sku`,`barcode`,`name`,`unitName`,`sellingPrice`,`declaredQuantity`,`batchNo`,`expiryDate`,`suggestionsJson`,`vendorBarcodeUnregistered`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: ConnectedDeliveryLineEntity,
    ) {
        statement.bindText(1, entity.lineKey)
        statement.bindText(2, entity.deliveryKey)
        statement.bindText(3, entity.accountNo)
        statement.bindText(4, entity.connectionId)
        statement.bindText(5, entity.deliveryId)
        statement.bindText(6, entity.deliveryLineId)
        statement.bindText(7, entity.vendorProductId)
        statement.bindLong(8, entity.vendorProductRevision)
        statement.bindText(9, entity.sku)
        // barcode is nullable, so it is read once into a local and bound either as NULL or as
        // text; sellingPrice, batchNo and expiryDate follow the same pattern.
        val _tmpBarcode = entity.barcode
        if (_tmpBarcode == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpBarcode)
        }
        statement.bindText(11, entity.name)
        statement.bindText(12, entity.unitName)
        // sellingPrice, like declaredQuantity, is bound as text rather than a number, so the
        // entity's string form is stored unchanged.
        val _tmpSellingPrice = entity.sellingPrice
        if (_tmpSellingPrice == null) {
            statement.bindNull(13)
        } else {
            statement.bindText(13, _tmpSellingPrice)
        }
        statement.bindText(14, entity.declaredQuantity)
        val _tmpBatchNo = entity.batchNo
        if (_tmpBatchNo == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _tmpBatchNo)
        }
        val _tmpExpiryDate = entity.expiryDate
        if (_tmpExpiryDate == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, _tmpExpiryDate)
        }
        statement.bindText(17, entity.suggestionsJson)
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        val _tmp = if (entity.vendorBarcodeUnregistered) 1L else 0L
        statement.bindLong(18, _tmp)
    }
}
