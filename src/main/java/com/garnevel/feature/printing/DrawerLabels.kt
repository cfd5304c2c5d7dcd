package com.garnevel.feature.printing

/** Labels for the cash-drawer counters. */
data class DrawerLabels(
    val manualRequests: String,
    val transactionRequests: String,
    val observedOpenings: String,
    val unverifiedCommands: String,
    val failedRequests: String,
    val uncertainRequests: String,
    val sensorClosures: String,
    val cashierClosures: String,
)
