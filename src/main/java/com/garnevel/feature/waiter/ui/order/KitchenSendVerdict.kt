package com.garnevel.feature.waiter.ui.order

/** The outcome of one kitchen send. */
enum class KitchenSendVerdict {
    /** Every routed order was accepted. */
    Sent,

    /** Some routed orders were accepted, some were not. */
    PartlySent,

    /** Orders were routed but none was accepted. */
    NothingAccepted,

    /** No order was routed. */
    NothingRouted
}
