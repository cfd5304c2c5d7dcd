package com.garnevel.core.litemenu

import kotlinx.coroutines.flow.update

/**
 * Creates the plan's rows one by one; rows that were not written, including skipped ones, stay on
 * the review sheet.
 */
internal suspend fun AddDishesModel.createReviewedRows(plan: AddPlan) {
    val added = mutableSetOf<Int>()
    var failure: Throwable? = null
    for (row in plan.toAdd) {
        // Rows whose price does not parse are skipped.
        val price = DishForm.parsePrice(row.price) ?: continue
        repo.create(row.name, "", row.category.orEmpty(), price, needsPriceCheck = row.check)
            .onSuccess { p ->
                added += row.key
                listOnline(p)
                // Each dish is recorded by name and selling price as soon as its write succeeds,
                // so a later failure keeps the earlier ones.
                _state.update { it.copy(added = it.added + (p.name to p.selling)) }
            }
            .onFailure { failure = it }
        // The first failed write stops the batch.
        if (failure != null) break
    }
    _state.update { state ->
        val left = reviewRows().filter { it.key !in added }
        // The count of rows still needing a price is taken from the rows left on the sheet.
        state.copy(
            photo = when {
                // With no rows left the step returns to Ready without an offer.
                left.isEmpty() -> PhotoStep.Ready(null, false)
                // Only the rows that were written leave the sheet.
                state.photo is PhotoStep.NoCredit -> state.photo.copy(rows = left)
                state.photo is PhotoStep.Review -> state.photo.copy(rows = left)
                else -> state.photo
            },
            // The categories of the batch are merged with the ones already known.
            knownCategories = DishForm.knownCategories(
                state.knownCategories + plan.toAdd.map { r -> r.category },
            ),
            saveError = failure?.let { e -> repo.error(e) },
            saving = false,
            needPriceCount = AddPlan.of(left).needPrice.size,
        )
    }
    // Nothing left to review: fetch the credit offer for the next read.
    if (reviewRows().isEmpty()) loadOffer()
}
