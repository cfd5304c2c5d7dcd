/*
 * Returns the given view model's saveEntry method as a bound no-argument function.
 */
package com.garnevel.shelf.ui

internal fun saveEntryRef(viewModel: InspectViewModel):
    () -> Unit = viewModel::saveEntry
