/*
 * Closes the search overlay by calling model.dismissSearch() each time it is invoked.
 */
package com.garnevel.count.ui.count

internal class DismissSearchAction(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.dismissSearch()
}
