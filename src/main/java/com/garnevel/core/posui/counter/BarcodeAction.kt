package com.garnevel.core.posui.counter

/**
 * What to do after a barcode scan resolves to a product.
 *
 * Matching is exact on the product code, optional SKU, or one of its linked
 * alternate barcodes — never a "contains" substring, so a fuzzy token can't add
 * the wrong product.
 */
enum class BarcodeAction {
    /** Price-check mode: show the product's price. */
    PriceCheck,
    /** Product needs a decision (option sets / sales channels) — open options. */
    OpenOptions,
    /** Open / non-goods flow: key a price, then add to cart. */
    OpenAmountPad,
    /** Exact single product: add straight to the cart. */
    AddToCart,
    /** No exact match — nothing to act on. */
    Unresolved,
}
