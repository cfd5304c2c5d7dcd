/*
 * Binds the given view model's eulaAccepted into a plain (String) -> Unit callback.
 */
package com.garnevel.core.litesignup

internal fun eulaAcceptedAction(vm: SignUpViewModel): (String) -> Unit = vm::eulaAccepted
