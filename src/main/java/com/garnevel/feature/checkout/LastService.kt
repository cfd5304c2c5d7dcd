package com.garnevel.feature.checkout

import java.time.LocalDate

/**
 * The most recent visit a repeat-visit chip points back to.
 *
 * [odometer] is null whenever the job has no reading attached.
 */
data class LastService(
    val date: LocalDate,
    val odometer: Int? = null,
)
