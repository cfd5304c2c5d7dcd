/*
 * Lists seven alert severity categories, including Unknown as a separate constant.
 */
package com.garnevel.shelf.net

enum class AlertSeverity {
    ConfirmedEmpty, EstimatedLow, CheckNeeded, LastUnits, ReplacementNeeded, Gap, Unknown
}
