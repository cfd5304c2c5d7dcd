/*
 * Immutable result holding claimed tasks, refusals and capped entries paired with staff messages,
 * and three integer tallies; heldByMe and capped default to empty.
 */
package com.garnevel.shelf.ui

import com.garnevel.shelf.domain.StaffMessage
import com.garnevel.shelf.net.ShelfTask

data class DoneSummary(
    val claimed: List<ShelfTask>,
    val refused: List<Pair<String, StaffMessage>>,
    val heldByMe: Map<String, ShelfTask> = emptyMap(),
    val capped: List<Pair<String, StaffMessage>> = emptyList(),
    val countsSaved: Int,
    val handRestocks: Int,
    val units: Int,
)
