package com.garnevel.count.ui.count

import com.garnevel.core.model.Product
import com.garnevel.core.model.StockTake
import com.garnevel.count.domain.CountSession

/** Runs the roll-back preview for a saved row; its result is not used. */
internal suspend fun rollBackPreview(model: CountViewModel, take: StockTake, session: CountSession, product: Product, token: Long) {
    // The preview's return value is dropped; the token is passed through unchanged.
    model.previewRollBack(take, session, product.name, token)
}
