/*
 * Returns a Boolean callback bound to the given view model's onOnline, so each call goes to that
 * instance.
 */
package com.garnevel.core.litemenu

private fun onlineHandler(vm: DishEditorViewModel): (Boolean) -> Unit = vm::onOnline
