package com.garnevel.core.model

/** Type of threshold condition for a gift promotion. */
enum class GiftConditionType {
    /** Receipt total must reach a minimum amount. */
    MinReceiptAmount,
    /** A specific product must be bought. */
    BuyXProduct,
    /** A product from a specific category must be bought. */
    BuyXCategory,
    /** A minimum quantity of a product must be bought. */
    BuyXQuantity,
}
