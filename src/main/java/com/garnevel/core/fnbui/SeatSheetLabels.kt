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
    val unlinkWaiter: String,
    val guestCount: String,
    val quickGrid: String,
    val demographics: String,
    val guestsSelected: String,
    val equipment: String,
    val tags: String,
    val specialNote: String,
    val back: String,
    val seatOnly: String,
    val seatWithGuests: String,
    val close: String,
)
