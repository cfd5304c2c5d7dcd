/*
 * A no-argument callback that passes the view model and both sheet holders, sheetBarcode then
 * dishSheet, to typeIt.
 */
package com.garnevel.core.litesignup

import androidx.compose.runtime.MutableState

internal class TypeItAction2(private val vm: SignUpViewModel, private val sheetBarcode: MutableState<String?>, private val dishSheet: MutableState<String?>) : () -> Unit { override fun invoke() = typeIt(vm, sheetBarcode, dishSheet) }
