/*
 * Writes a QuickReceiveDraftEntity into receive_drafts with INSERT OR REPLACE; since id is the
 * primary key, saving a draft with an existing id overwrites that row. bind fills the three
 * placeholders in column order.
 */
package com.garnevel.quickreceive.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

private class QuickReceiveDraftInsertAdapter : EntityInsertAdapter<QuickReceiveDraftEntity>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `receive_drafts` (`id`,`payloadJson`,`updatedAtMillis`) VALUES (?,?,?)"

    override fun bind(
        statement: SQLiteStatement,
        entity: QuickReceiveDraftEntity,
    ) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payloadJson)
        statement.bindLong(3, entity.updatedAtMillis)
    }
}
