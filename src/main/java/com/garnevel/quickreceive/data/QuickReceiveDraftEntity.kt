/*
 * Room entity for receive_drafts rows, each keyed by id and holding a JSON payload plus update
 * time.
 */
package com.garnevel.quickreceive.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "receive_drafts")
data class QuickReceiveDraftEntity(
    @PrimaryKey val id: String,
    val payloadJson: String,
    val updatedAtMillis: Long
)
