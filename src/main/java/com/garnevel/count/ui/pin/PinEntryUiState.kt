/*
 * Immutable data class whose defaults describe an empty, idle, unlocked pin entry.
 */
package com.garnevel.count.ui.pin

import java.util.UUID

data class PinEntryUiState(
    val pin: String = "",
    val loading: Boolean = false,
    val error: Boolean = false,
    val chrome: Int? = null,
    val triesLeft: Int? = null,
    val offerUnattributed: Boolean = false,
    val resolutionName: String = "",
    val resolutionEmployeeId: UUID? = null,
    val signedIn: Boolean = false,
    val lockedOut: Boolean = false
) {
    /**
     * Computed on each read: the keypad is disabled while loading or while locked out.
     */
    val padEnabled: Boolean
        get() = !this.loading && !this.lockedOut
}
