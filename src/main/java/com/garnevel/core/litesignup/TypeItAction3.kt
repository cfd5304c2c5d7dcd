/*
 * Calls typeIt with the stored view model, sheetBarcode holder and dishSheet holder whenever it is
 * invoked.
 */
package com.garnevel.core.litesignup

import androidx.compose.runtime.MutableState

internal class TypeItAction3(private val vm: SignUpViewModel, private val sheetBarcode: MutableState<String?>, private val dishSheet: MutableState<String?>) : () -> Unit { override fun invoke() = typeIt(vm, sheetBarcode, dishSheet) }
