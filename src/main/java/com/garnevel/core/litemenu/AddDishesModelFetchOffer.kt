package com.garnevel.core.litemenu

import kotlinx.coroutines.flow.update

internal suspend fun AddDishesModel.fetchOffer(api: LiteMenuApi) {
    // The offer only replaces a photo step that is still Ready.
    val offer = api.credit().getOrNull()
    _state.update {
        // A failed credit call leaves Ready with a null offer.
        if (it.photo is PhotoStep.Ready) it.copy(photo = PhotoStep.Ready(offer, false)) else it
    }
}
