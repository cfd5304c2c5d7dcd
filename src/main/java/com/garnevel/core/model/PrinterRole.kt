/*
 * Lists the four jobs a configured printer can be assigned.
 */
package com.garnevel.core.model

enum class PrinterRole {
    Receipt,
    Kitchen,
    Label,
    Report,
}
