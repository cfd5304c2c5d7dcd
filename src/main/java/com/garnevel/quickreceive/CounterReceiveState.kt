/*
 * Holds counter-receive state as one value: a requesting flag, an optional invitation, a snapshot
 * and an error message, defaulting to false and nulls.
 */
package com.garnevel.quickreceive

import com.garnevel.core.stockops.CounterSessionInvitation
import com.garnevel.core.stockops.CounterSessionSnapshot

data class CounterReceiveState(
    val isRequesting: Boolean = false,
    val invitation: CounterSessionInvitation? = null,
    val snapshot: CounterSessionSnapshot? = null,
    val errorMessage: String? = null,
)
