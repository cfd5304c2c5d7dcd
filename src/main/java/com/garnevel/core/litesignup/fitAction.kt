/*
 * Wraps useFit in a four-argument callback. Scope, state, the fitting flag, the view model and
 * context are captured when the callback is built, and the three Float and one Int arguments pass
 * through unchanged on each call.
 */
package com.garnevel.core.litesignup

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal fun fitAction(scope: CoroutineScope, s: State<SignUpUiState>, fitting: MutableState<Boolean>, vm: SignUpViewModel, context: android.content.Context): (Float, Float, Float, Int) -> Unit = { w, h, l, t -> useFit(scope, s, fitting, vm, context, w, h, l, t) }
