/*
 * Room database whose only declared accessor, dao, returns QuickReceiveDao.
 */
package com.garnevel.quickreceive.data

import androidx.room.RoomDatabase

abstract class QuickReceiveDatabase : RoomDatabase() {
    abstract fun dao(): QuickReceiveDao
}
