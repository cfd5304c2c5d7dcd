package com.garnevel.feature.printing

/**
 * Strings for a printed drawer report: the activity heading, the field labels and the
 * text for each event reason.
 */
data class DrawerPrintStrings(
    val activity: String,
    val labels: DrawerLabels,
    val reasons: Map<String, String>,
)
