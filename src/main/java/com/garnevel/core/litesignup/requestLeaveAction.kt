/*
 * Exposes requestLeave on the given view model as a no-argument callback bound to that instance.
 */
package com.garnevel.core.litesignup

internal fun requestLeaveAction(vm: SignUpViewModel): () -> Unit = vm::requestLeave
