/*
 * Runs every locked action under one shared monitor, serializing callers.
 */
package com.garnevel.core.model

object DeviceConfigurationGate {
    private val monitor = Any()

    fun <T> locked(action: () -> T): T = synchronized(monitor) { action() }
}
