package com.garnevel.core.fnbui

/**
 * F&B-specific labels for the seat/party sheet.
 */
data class SeatSheetLabels(
    val title: String,
    val maxPax: String,
    val assignedWaiter: String,
    val noWaiter: String,
    val switchWaiter: String,
    val unlink: String,
    val guestCount: String,
    val quickGrid: String,
    val demographics: String,
    val guestsSelected: String,
    val equipment: String,
    val tags: String,
    val notePlaceholder: String,
    val cancel: String,
    val seatOnly: String,
    val seatAndOrder: String,
    val close: String,
)
