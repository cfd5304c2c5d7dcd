/*
 * Returns a string callback bound to the given view model's onBarcode, so each call goes to that
 * instance.
 */
package com.garnevel.core.litemenu

private fun barcodeHandler(vm: DishEditorViewModel): (String) -> Unit = vm::onBarcode
