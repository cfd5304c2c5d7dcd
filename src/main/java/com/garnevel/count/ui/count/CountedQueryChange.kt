/*
 * Passes each change to the counted-items query text to model.onCountedQueryChange.
 */
package com.garnevel.count.ui.count

internal class CountedQueryChange(
    private val model: CountViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.onCountedQueryChange(value)
}
