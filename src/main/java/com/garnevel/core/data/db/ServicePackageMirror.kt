package com.garnevel.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Local mirror of ServicePackage rows. The full payload lives in [Json];
 * `IsActive` is stored as a 0/1 flag.
 */
@Entity(tableName = "service_package_mirror")
data class ServicePackageMirror(
    @PrimaryKey val servicePackageId: String,
    val json: String,
    val isActive: Long,
)
