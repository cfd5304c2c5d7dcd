/*
 * Runs a PaymentsViewModel in viewModelScope, which is cancelled when this holder is cleared.
 */
package com.garnevel.core.liteonline.payments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

internal class PaymentsHolder(client: PaymentsClient, start: PaymentsPage) : ViewModel() {
    val vm = PaymentsViewModel(viewModelScope, client, start)
}
