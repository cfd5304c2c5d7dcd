package com.garnevel.core.posui.cashier

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** True when the active network has internet access and has been validated. */
fun isCounterOnline(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    // No active network, or no capabilities reported for it, counts as offline.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    // Internet alone is not enough: the network must also pass the system's connectivity
    // validation.
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
