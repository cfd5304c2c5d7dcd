/*
 * Runs the view model's drain with true and returns its report.
 */
package com.garnevel.shelf.ui

import com.garnevel.shelf.queue.DrainReport

internal suspend fun ShelfViewModel.submitDrain(): DrainReport = drain(true)
