/*
 * Saves the new product by calling model.saveNewProduct() each time it is invoked.
 */
package com.garnevel.count.ui.count

internal class SaveNewProductAction(
    private val model: CountViewModel,
) : () -> Unit {
    override fun invoke() = model.saveNewProduct()
}
