/*
 * Pairs a ServerKnownScanReason with an optional name that defaults to null.
 */
package com.garnevel.core.model

data class ServerKnownScan(val reason: ServerKnownScanReason, val name: String? = null)
