package com.garnevel.core.posui.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Observes network connectivity so the UI can show offline/poor-network state.
 */
class ConnectivityMonitor(context: Context) {
    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Seeded synchronously so collectors get a real value before the first callback arrives.
     */
    private val _online = MutableStateFlow(isCurrentlyOnline())
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /** Whether the active network reports internet capability, validated or not. */
    private val _associated = MutableStateFlow(isCurrentlyAssociated())
    val associated: StateFlow<Boolean> = _associated.asStateFlow()

    init {
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Each callback ignores its network argument and re-reads the default network, so both
            // flows describe the current default.
            override fun onAvailable(network: Network) = refresh()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = refresh()
            override fun onLost(network: Network) = refresh()
        })
    }

    fun refresh() {
        // The flows are set one after the other, so a collector may briefly see only one updated.
        _online.value = isCurrentlyOnline()
        _associated.value = isCurrentlyAssociated()
    }

    /**
     * "Online" = the OS reports an active, validated, internet-capable network — not just that
     * some interface is up. Requires VALIDATED so a captive-portal/no-internet Wi-Fi correctly
     * shows offline. Any transport (Wi-Fi, cellular, Ethernet, BT) counts as online.
     */
    private fun isCurrentlyOnline(): Boolean {
        // No active network, or one with no capabilities, reads as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** True when the active network has internet capability, on any transport. */
    private fun isCurrentlyAssociated(): Boolean {
        // Unlike online, this stays true on a captive-portal or not-yet-validated network.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
