package com.garnevel.shelf.domain

import com.garnevel.shelf.net.ShelfBalance
import com.garnevel.shelf.net.Storage

/**
 * One shelf location shaped for the picker.
 *
 * [compartments] carries one balance per compartment at this location.
 */
data class ShelfRow(
    val code: String,
    val fixture: String,
    val level: Int,
    val zone: String?,
    val storage: Storage,
    val compartments: List<ShelfBalance>,
)
