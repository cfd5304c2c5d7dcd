/*
 * Supplies what pin entry code needs from its host, including a scope for launching its
 * coroutines; both client getters may return null.
 */
package com.garnevel.count.ui.pin

import com.garnevel.core.designsystem.components.PinAttemptLimiter
import com.garnevel.core.model.DemoRosterRow
import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.core.sync.EmployeeSyncClient
import com.garnevel.count.domain.EmployeeRoster
import com.garnevel.count.net.EmployeePinClient
import kotlinx.coroutines.CoroutineScope

interface PinEntryContainer {
    fun employeePinClient(): EmployeePinClient?
    val employeeRoster: EmployeeRoster
    fun employeeSyncClient(): EmployeeSyncClient?
    val pinLimiter: PinAttemptLimiter
    val provisioningStore: ProvisioningStore
    val scope: CoroutineScope

    /**
     * Returns null, meaning no demo roster, unless an implementer overrides it with a suspend
     * loader.
     */
    fun demoRoster(): (suspend () -> List<DemoRosterRow>)? {
        return null
    }
}
