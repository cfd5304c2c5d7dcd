package com.garnevel.count.ui.pin

import java.util.UUID

data class PinEntryUiState(
    val pin: String = "",
    val checking: Boolean = false,
    val error: Boolean = false,
    val messageId: Int? = null,
    val triesLeft: Int? = null,
    val offerUnattributed: Boolean = false,
    val employeeName: String = "",
    val employeeId: UUID? = null,
    val signedIn: Boolean = false,
    val locked: Boolean = false
) {
    /**
     * Keypad input is refused while a PIN check is running or after lockout.
     */
    val padEnabled: Boolean
        get() = !this.checking && !this.locked
}
