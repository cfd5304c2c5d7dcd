package com.garnevel.core.data

import com.garnevel.core.model.OpenTillLocation
import java.util.UUID

/**
 * The backend's current open register state: a found till, no open till, or the backend
 * could not be reached.
 */
sealed interface RemoteActiveTill {
    data class Found(val deviceId: UUID?, val tillNo: String, val storeId: UUID? = null, val location: OpenTillLocation = OpenTillLocation()) : RemoteActiveTill
    data object None : RemoteActiveTill
    /**
     * Backend state unknown, as opposed to None, which confirms there is no open till.
     */
    data object Unreachable : RemoteActiveTill
}
