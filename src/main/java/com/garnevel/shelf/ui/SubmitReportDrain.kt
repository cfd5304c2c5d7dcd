/*
 * Makes the same drain(true) call as submitDrain, returning that report.
 */
package com.garnevel.shelf.ui

import com.garnevel.shelf.queue.DrainReport

internal suspend fun ShelfViewModel.submitReportDrain(): DrainReport = drain(true)
