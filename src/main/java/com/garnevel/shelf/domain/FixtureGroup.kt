/*
 * Groups shelf rows under a label, an optional zone and a storage kind.
 */
package com.garnevel.shelf.domain

import com.garnevel.shelf.net.Storage

data class FixtureGroup(
    val label: String,
    val zone: String?,
    val storage: Storage,
    val shelves: List<ShelfRow>,
)
