package com.garnevel.core.model

/** Origin of the gift collection record. */
enum class GiftType(override val cs: Int) : CsEnum {
    /** Issued automatically by a matched threshold promotion. */
    PromotionTriggered(0),
    /** Issued when a gift product was sold on the receipt. */
    ProductBundled(1),
    /** Manually logged by the cashier. */
    ManualCashier(2),
}
