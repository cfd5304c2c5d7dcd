/*
 * Passes each change to the search term text to model.onSearchTermChange.
 */
package com.garnevel.count.ui.count

internal class SearchTermChange(
    private val model: CountViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.onSearchTermChange(value)
}
