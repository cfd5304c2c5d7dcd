/*
 * Wraps the view model's menu-read cancellation as a no-argument function object.
 */
package com.garnevel.core.litesignup.ui

import com.garnevel.core.litesignup.SignUpViewModel

/** 取消菜单识别。 */
internal class CancelMenuReadRef(private val receiver: SignUpViewModel) : () -> Unit {
    override fun invoke() {
        receiver.cancelMenuRead()
    }
}
