package com.garnevel.feature.waiter.ui.floor

import com.garnevel.core.fnbui.FloorZone
import com.garnevel.core.fnbui.TakeawayOrder

/**
 * Defaults form the initial state: loading starts true, and with takeaway unsupported and no
 * orders, showTakeaway is false, so the drawer stays hidden.
 */
data class FloorUiState(
    val loading: Boolean = true,
    val syncing: Boolean = false,
    val offline: Boolean = false,
    val zones: List<FloorZone> = emptyList(),
    val waiterName: String = "",
    val notice: String = "",
    /** The floor has no tables. */
    val empty: Boolean = false,
    val seating: Boolean = false,
    val seated: Boolean = false,
    // Pemesanan layan-diri (takeaway) — daftar order plate, tanpa meja/kursi.
    val takeaway: List<TakeawayOrder> = emptyList(),
    val takeawayDrawerOpen: Boolean = false,
    /** Jika false, drawer takeaway hanya tampil saat ada order. */
    val takeawaySupported: Boolean = false,
) {
    /** Drawer takeaway tampil bila didukung, kosong maupun ada order. */
    val showTakeaway: Boolean get() = takeawaySupported || takeaway.isNotEmpty()
}
