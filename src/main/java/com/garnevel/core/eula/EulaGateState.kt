package com.garnevel.core.eula

/**
 * State of the EULA update gate.
 */
data class EulaGateState(
    val document: EulaDocument? = null,
    val loading: Boolean = false,      // initial / retry fetch in flight
    val loadFailed: Boolean = false,   // the last fetch failed
    val accepting: Boolean = false,    // an I Agree is in flight (single-flight)
    val acceptFailed: Boolean = false, // the last I Agree failed
    val accepted: Boolean = false,     // I Agree recorded
    val exitRequested: Boolean = false // exit requested without agreeing
) {
    /** I Agree is enabled only when a document is loaded, not already accepting/accepted. */
    val canAgree: Boolean get() = document != null && !accepting && !accepted
}
