package com.garnevel.core.data

import com.garnevel.core.model.SalesTill
import com.garnevel.core.model.SalesTillStatus
import java.util.UUID

/**
 * Decides whether this device may open a till, given its local till and the
 * remote active till for the store.
 *
 * Fails open on [RemoteActiveTill.Unreachable].
 */
object CrossDeviceTillGuard {

    fun decide(
        local: SalesTill?,
        remote: RemoteActiveTill,
        thisDeviceId: UUID,
    ): TillOpenDecision {
        // An open or new local till proceeds regardless of the remote state.
        if (local != null && (local.status == SalesTillStatus.Open || local.status == SalesTillStatus.New)) {
            return TillOpenDecision.Proceed
        }
        // Reached when there is no local till, or it is neither Open nor New.
        return when (remote) {
            is RemoteActiveTill.Found ->
                if (remote.deviceId == thisDeviceId) {
                    // The remote till belongs to this device.
                    TillOpenDecision.Proceed
                } else {
                    // Another device holds the store's active till; its number and location are
                    // passed through.
                    TillOpenDecision.BlockedElsewhere(remote.tillNo, remote.location)
                }
            // No active till anywhere in the store.
            RemoteActiveTill.None -> TillOpenDecision.Proceed
            // Server didn't confirm either way: fail open.
            RemoteActiveTill.Unreachable -> TillOpenDecision.Proceed
        }
    }
}
