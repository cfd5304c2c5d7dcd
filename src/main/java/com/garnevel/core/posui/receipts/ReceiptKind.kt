package com.garnevel.core.posui.receipts

/**
 * Where an order came from, as the operator needs to see it.
 */
enum class ReceiptKind {
    /** F&B: to stay and eat. */
    DineIn,

    /** F&B: to go. */
    Takeaway,

    /** Non-F&B: a plain shop transaction. */
    InShop,

    /** From the online ordering app. */
    Online,
}
