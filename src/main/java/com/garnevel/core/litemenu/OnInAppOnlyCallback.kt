/*
 * A callback that forwards each call to the view model's in-app-only handler.
 */
package com.garnevel.core.litemenu

internal class OnInAppOnlyCallback(private val vm: MenuViewModel) : () -> Unit {
    override fun invoke() = vm.onInAppOnly()
}
