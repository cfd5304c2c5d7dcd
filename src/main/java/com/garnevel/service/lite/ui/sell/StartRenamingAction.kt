/*
 * Click handler that puts the given customer into the shared renaming state, replacing any earlier
 * one.
 */
package com.garnevel.service.lite.ui.sell

import androidx.compose.runtime.MutableState

import com.garnevel.core.model.Customer

internal class StartRenamingAction(
    private val customer: Customer,
    private val renaming: MutableState<Customer?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = customer
    }
}
