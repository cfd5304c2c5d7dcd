/*
 * Short notices shown to staff: actions sent after reconnecting, a claimed task, a message,
 * offline saving.
 */
package com.garnevel.shelf.ui

import com.garnevel.shelf.domain.StaffMessage

sealed interface Snack {
    data class BackOnline(val sent: Int) : Snack

    data class Claimed(val held: String, val from: String, val until: String) : Snack

    data class Message(val message: StaffMessage) : Snack

    data object SavedOffline : Snack
}
