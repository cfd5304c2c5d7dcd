package com.garnevel.core.liteonline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

/** Owns the shop and menu view models, running both on this view model's scope. */
class OnlineShopHolder(client: OnlineShopClient) : ViewModel() {
    /**
     * Both run on viewModelScope, so their work is cancelled when this holder is cleared.
     */
    val shop = OnlineShopViewModel(viewModelScope, client)
    val menu = OnlineMenuViewModel(viewModelScope, client)
}
