/*
 * Reasons a docket has no printer; each one maps to a message string.
 */
package com.garnevel.quickreceive.print

enum class NoPrinterReason {
    Permission,
    NonePaired,
    NotChosen,
    NotPaired,
    NoBuiltIn,
}
