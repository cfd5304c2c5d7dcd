/*
 * Passes each change to the new product name text to model.onNewProductNameChange.
 */
package com.garnevel.count.ui.count

internal class NewProductNameChange(
    private val model: CountViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.onNewProductNameChange(value)
}
