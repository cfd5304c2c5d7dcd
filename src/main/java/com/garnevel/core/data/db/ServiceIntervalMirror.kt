package com.garnevel.core.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Local mirror of ServiceInterval rows. The full payload lives in [Json];
 * `IsDiscontinued` is stored as a 0/1 flag.
 */
@Entity(
    tableName = "service_interval_mirror",
    foreignKeys = [
        ForeignKey(
            entity = ProductMirror::class,
            parentColumns = ["ProductId"],
            childColumns = ["ProductId"],
            onDelete = ForeignKey.NO_ACTION,
        ),
    ],
    indices = [Index(value = ["ProductId"])],
)
/**
 * ProductId is indexed but not unique, so one product may have many intervals. NO_ACTION blocks
 * deleting a referenced product.
 */
data class ServiceIntervalMirror(
    @PrimaryKey val serviceIntervalId: String,
    val productId: String,
    val json: String,
    val isDiscontinued: Long,
)
