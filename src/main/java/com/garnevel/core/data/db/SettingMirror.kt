/*
 * Room entity storing one row per settingId, with key and value both nullable.
 */
package com.garnevel.core.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "setting_mirror")
data class SettingMirror(
    @PrimaryKey val settingId: String,
    val settingKey: String?,
    val settingValue: String?,
)
