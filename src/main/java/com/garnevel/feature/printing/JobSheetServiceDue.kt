package com.garnevel.feature.printing

/**
 * A service-due reminder: its name and a note.
 */
data class JobSheetServiceDue(val name: String, val note: String)
