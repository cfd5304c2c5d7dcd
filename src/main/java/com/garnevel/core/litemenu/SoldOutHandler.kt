/*
 * Returns a Boolean callback bound to the given view model's onSoldOut, so each call goes to that
 * instance.
 */
package com.garnevel.core.litemenu

private fun soldOutHandler(vm: DishEditorViewModel): (Boolean) -> Unit = vm::onSoldOut
