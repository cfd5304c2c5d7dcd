/*
 * Holds a json string together with a drained Long, compared by value.
 */
package com.garnevel.core.data.db

data class SelectPackageWalletEntryById(
    val json: String,
    val drained: Long
)
