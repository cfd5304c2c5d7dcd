/*
 * Publishes whether the default network offers internet capability as a read-only StateFlow,
 * seeded by a one-off check at construction and then updated by a default-network callback.
 */
package com.garnevel.shelf.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Connectivity signal exposed as [online]. */
class NetworkMonitor constructor(context: Context) {

    private val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java)

    /**
     * Declared after cm so the seeding check sees the manager; moved above it, cm would still be
     * null and the seed would read false.
     */
    private val _online = MutableStateFlow(currentlyOnline())
    val online: StateFlow<Boolean> = _online.asStateFlow()

    init {
        // Registration failures are ignored; the initial value stays in place.
        runCatching {
            cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { _online.value = true }
                // Another network may already be active on loss, so it re-checks instead of
                // setting false.
                override fun onLost(network: Network) { _online.value = currentlyOnline() }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    _online.value = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
            })
        }
    }

    /** Assumes online when the check itself fails. */
    private fun currentlyOnline(): Boolean = runCatching {
        // A missing manager or no active network gives false; only a thrown exception gives true.
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(true)
}
