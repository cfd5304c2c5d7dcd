package com.garnevel.core.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Local mirror of ServiceDefinition rows. The full payload lives in [Json];
 * the other columns are only what is needed to filter/sort locally.
 */
@Entity(
    tableName = "service_definition_mirror",
    foreignKeys = [
        ForeignKey(
            entity = ProductMirror::class,
            parentColumns = ["ProductId"],
            childColumns = ["ProductId"],
            onDelete = ForeignKey.NO_ACTION,
        ),
    ],
    indices = [Index(value = ["ProductId"], unique = true), Index(value = ["SortOrder"])],
)
/**
 * The unique ProductId index allows at most one definition per product, so inserting a second
 * definition for the same product fails. Products still referenced here block deletion.
 */
data class ServiceDefinitionMirror(
    @PrimaryKey val serviceDefinitionId: String,
    val productId: String,
    val json: String,
    val sortOrder: Long,
)
