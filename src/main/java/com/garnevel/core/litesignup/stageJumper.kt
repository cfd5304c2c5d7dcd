/*
 * Binds jumpToStage on the given view model into an (Int) -> Unit callback.
 */
package com.garnevel.core.litesignup

internal fun stageJumper(vm: SignUpViewModel): (Int) -> Unit = vm::jumpToStage
