/*
 * Writes a ConnectedProductMappingEntity into connected_product_mappings with INSERT OR REPLACE,
 * so a write whose key clashes with a stored mapping replaces it. bind fills the eleven
 * placeholders in the order createQuery lists the columns.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class ConnectedProductMappingInsertAdapter : EntityInsertAdapter<ConnectedProductMappingEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `connected_product_mappings` (`mappingKey`,`accountNo`,`connectionId`,`vendorProductId`,`vendorProductRevision`,`productMappingId`,`productId`,`productCode`,`productName`,`isActive`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: ConnectedProductMappingEntity,
    ) {
        statement.bindText(1, entity.mappingKey)
        statement.bindText(2, entity.accountNo)
        statement.bindText(3, entity.connectionId)
        statement.bindText(4, entity.vendorProductId)
        // vendorProductRevision and updatedAtMillis are bound as integers; the other fields except
        // isActive are bound as text with no null case.
        statement.bindLong(5, entity.vendorProductRevision)
        statement.bindText(6, entity.productMappingId)
        statement.bindText(7, entity.productId)
        statement.bindText(8, entity.productCode)
        statement.bindText(9, entity.productName)
        // isActive is stored as 1 or 0 since SQLite has no boolean type.
        val _tmp = if (entity.isActive) 1L else 0L
        statement.bindLong(10, _tmp)
        statement.bindLong(11, entity.updatedAtMillis)
    }
}
