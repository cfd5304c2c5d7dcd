package com.garnevel.feature.printing

/**
 * The section of a job sheet a line belongs to.
 */
enum class JobSheetSection { Parts, Labour, Sublet, Other }
