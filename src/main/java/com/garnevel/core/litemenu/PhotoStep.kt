/*
 * Models the states of reading a menu from a photo: ready with an optional credit offer, reading,
 * review, no credit, or failed.
 */
package com.garnevel.core.litemenu

/** One step of reading a menu from a photo. */
sealed interface PhotoStep {
    data class Ready(val offer: CreditOffer?, val loadingOffer: Boolean) : PhotoStep
    data object Reading : PhotoStep
    data class Review(val rows: List<ReadRow>, val credit: CreditLeft?) : PhotoStep
    /**
     * Carries read rows along with the no-credit info and offer.
     */
    data class NoCredit(val info: MenuReadResult.NoCredit, val offer: CreditOffer?, val rows: List<ReadRow>) : PhotoStep
    data class Failed(val offline: Boolean, val reason: String?) : PhotoStep
}
