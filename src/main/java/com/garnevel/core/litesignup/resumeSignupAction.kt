/*
 * Exposes resumeSignup on the given view model as a no-argument callback bound to that instance.
 */
package com.garnevel.core.litesignup

internal fun resumeSignupAction(vm: SignUpViewModel): () -> Unit = vm::resumeSignup
