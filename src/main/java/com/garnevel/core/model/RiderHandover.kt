package com.garnevel.core.model

import java.math.BigDecimal

/**
 * How a rider fee settles between the part collected in the order's QR and the part the shop pays
 * the rider itself:
 *
 *  - [PaidInQr] — the whole fee is collected in the QR; the shop pays nothing.
 *  - [Split] — part of the fee is collected in the QR ([Split.inQr]) and the rest is an offer the
 *    shop pays the rider ([Split.shopOffer]).
 *  - [ShopFree] — the shop pays the whole fee; nothing is collected in the QR.
 */
sealed interface RiderHandover {

    /**
     * Always the full fee in RM, whichever side pays it.
     */
    val total: BigDecimal

    data class PaidInQr(override val total: BigDecimal) : RiderHandover

    data class Split(
        override val total: BigDecimal,
        /** The portion collected in the QR. */
        val inQr: BigDecimal,
        /** The portion the shop pays the rider. */
        val shopOffer: BigDecimal,
    ) : RiderHandover

    data class ShopFree(override val total: BigDecimal) : RiderHandover

    companion object {
        /**
         * Splits a rider fee, given in sen (1/100 RM), into its [RiderHandover] state. The shop's share
         * is clamped to 0..[payRiderSen]. A fee that is zero or negative yields null.
         */
        fun of(payRiderSen: Long, shopPaysRiderSen: Long): RiderHandover? {
            if (payRiderSen <= 0L) return null
            // Scale 2 turns sen into RM: 1250 becomes 12.50.
            val total = BigDecimal.valueOf(payRiderSen, 2)
            // Clamping keeps both shares non-negative, so inQr plus shopOffer equals total.
            val offer = shopPaysRiderSen.coerceIn(0L, payRiderSen)
            // Example: a fee of 1250 with the shop paying 500 gives a Split with inQr 7.50 and
            // shopOffer 5.00.
            return when {
                offer == 0L -> PaidInQr(total)
                offer == payRiderSen -> ShopFree(total)
                else -> Split(
                    total = total,
                    inQr = BigDecimal.valueOf(payRiderSen - offer, 2),
                    shopOffer = BigDecimal.valueOf(offer, 2),
                )
            }
        }
    }
}
