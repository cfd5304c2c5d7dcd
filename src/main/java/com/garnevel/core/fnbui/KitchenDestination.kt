/*
 * Where kitchen output goes: nowhere, the receipt printer, or a printer by id.
 */
package com.garnevel.core.fnbui

sealed interface KitchenDestination {
    data object None : KitchenDestination
    data object ReceiptPrinter : KitchenDestination
    data class Printer(val printerId: String) : KitchenDestination
}
