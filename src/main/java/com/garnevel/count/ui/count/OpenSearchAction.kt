/*
 * Opens the search overlay by calling model.openSearch() each time it is invoked.
 */
package com.garnevel.count.ui.count

internal class OpenSearchAction(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.openSearch()
}
