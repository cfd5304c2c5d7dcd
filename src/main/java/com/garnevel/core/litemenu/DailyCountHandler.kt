/*
 * Returns a string callback bound to the given view model's onDailyCount, so each call goes to
 * that instance.
 */
package com.garnevel.core.litemenu

private fun dailyCountHandler(vm: DishEditorViewModel): (String) -> Unit = vm::onDailyCount
