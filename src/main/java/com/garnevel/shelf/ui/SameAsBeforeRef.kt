/*
 * Returns the given view model's sameAsBefore method as a bound no-argument function.
 */
package com.garnevel.shelf.ui

internal fun sameAsBeforeRef(viewModel: InspectViewModel):
    () -> Unit = viewModel::sameAsBefore
