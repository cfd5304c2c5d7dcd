package com.garnevel.core.fnbui

/**
 * What happens once a table is chosen: [Seat] seats a party on the table; [Order] takes
 * an order onto the table.
 */
enum class TableTarget { Seat, Order }
