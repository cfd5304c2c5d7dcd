/*
 * Bundles a cursor string with task and alert lists and an optional server timestamp.
 */
package com.garnevel.shelf.net

import java.time.OffsetDateTime

data class ShelfChanges(val cursor: String, val tasks: List<ShelfTask>,
                        val alerts: List<ShelfAlert>,
                        val serverAt: OffsetDateTime?)
