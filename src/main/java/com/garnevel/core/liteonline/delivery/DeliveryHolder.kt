package com.garnevel.core.liteonline.delivery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

/** Holds the delivery view model so it survives configuration changes. */
class DeliveryHolder(client: DeliveryPricingClient) : ViewModel() {
    /**
     * Work started in viewModelScope is cancelled when this holder is cleared.
     */
    val vm: DeliveryViewModel = DeliveryViewModel(viewModelScope, client)
}
