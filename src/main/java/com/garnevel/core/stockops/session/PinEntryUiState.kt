package com.garnevel.core.stockops.session

/** UI state of the PIN pad. [pinLength] is the number of digits entered so far. */
data class PinEntryUiState(
    val pinLength: Int = 0,
    val checking: Boolean = false,
    /** Message to show (resource id), if any. */
    val messageId: Int? = null,
    val triesLeft: Int? = null,
    val locked: Boolean = false,
    val offlineProven: Boolean = false,
    val offerUnattributed: Boolean = false,
)
