@file:JvmName("DocketPrinterSettingsViewModelKt")

package com.garnevel.quickreceive.print

import com.garnevel.quickreceive.R

/** String resource that explains to the user why there is no printer. */
fun NoPrinterReason.messageId(): Int = when (this) {
    // No else branch, so a new NoPrinterReason won't compile until it gets a message here.
    NoPrinterReason.Permission -> R.string.printer_reason_permission
    NoPrinterReason.NonePaired -> R.string.printer_reason_none_paired
    NoPrinterReason.NotChosen -> R.string.printer_reason_not_chosen
    NoPrinterReason.NotPaired -> R.string.printer_reason_not_paired
    NoPrinterReason.NoBuiltIn -> R.string.printer_reason_no_builtin
}
