/*
 * Returns the given view model's empty method as a bound no-argument function.
 */
package com.garnevel.shelf.ui

internal fun emptyRef(viewModel: InspectViewModel): () -> Unit = viewModel::empty
