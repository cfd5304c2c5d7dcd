/*
 * Holds the view model and two sheet holders, and forwards all three unchanged to typeIt when
 * invoked.
 */
package com.garnevel.core.litesignup

import androidx.compose.runtime.MutableState

internal class TypeItAction4(private val vm: SignUpViewModel, private val sheetBarcode: MutableState<String?>, private val dishSheet: MutableState<String?>) : () -> Unit { override fun invoke() = typeIt(vm, sheetBarcode, dishSheet) }
