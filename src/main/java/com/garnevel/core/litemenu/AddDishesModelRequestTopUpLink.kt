package com.garnevel.core.litemenu

import java.math.BigDecimal
import kotlinx.coroutines.flow.update

internal suspend fun AddDishesModel.requestTopUpLink(api: LiteMenuApi, amount: BigDecimal, ownerPin: String) {
    val result = api.topUpLink(amount, ownerPin)
    // topUpBusy is cleared on every outcome; only a link closes the dialog.
    _state.update {
        when (result) {
            is TopUpLinkResult.Link -> it.copy(topUpBusy = false, topUpAsk = null, openUrl = result.url)
            else -> it.copy(topUpBusy = false, topUpError = result)
        }
    }
}
