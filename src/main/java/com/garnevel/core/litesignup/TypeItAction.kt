/*
 * Binds the view model and the sheetBarcode and dishSheet holders into a no-argument callback for
 * typeIt.
 */
package com.garnevel.core.litesignup

import androidx.compose.runtime.MutableState

internal class TypeItAction(private val vm: SignUpViewModel, private val sheetBarcode: MutableState<String?>, private val dishSheet: MutableState<String?>) : () -> Unit { override fun invoke() = typeIt(vm, sheetBarcode, dishSheet) }
