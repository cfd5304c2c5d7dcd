/*
 * Hands the session setup screen its dependencies on request: the stores it reads and writes, a
 * location client, and a coroutine scope.
 */
package com.garnevel.count.ui.session

import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.count.domain.CountSessionStore
import com.garnevel.count.domain.HeldCountStore
import com.garnevel.count.net.LocationClient

import kotlinx.coroutines.CoroutineScope

/**
 * Pull-style dependency bundle for the session setup screen.
 */
interface SessionSetupContainer {
    val countSessionStore: CountSessionStore
    val heldCountStore: HeldCountStore
    val provisioningStore: ProvisioningStore
    /**
     * May return null, so callers must handle having no location client.
     */
    fun locationClient(): LocationClient?
    val scope: CoroutineScope
}
