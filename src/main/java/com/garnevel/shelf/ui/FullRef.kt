/*
 * Returns the given view model's full method as a bound no-argument function.
 */
package com.garnevel.shelf.ui

internal fun fullRef(viewModel: InspectViewModel): () -> Unit = viewModel::full
