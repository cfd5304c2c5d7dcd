/*
 * Models where a page print goes: a network address or the system dialog.
 */
package com.garnevel.core.posui.printing

sealed interface PageDestination {
    data class NetworkPdf(val address: String) : PageDestination

    data object SystemDialog : PageDestination
}
