/*
 * Returns the given view model's key method as a bound function taking one string.
 */
package com.garnevel.shelf.ui

internal fun keyRef(viewModel: InspectViewModel):
    (String) -> Unit = viewModel::key
