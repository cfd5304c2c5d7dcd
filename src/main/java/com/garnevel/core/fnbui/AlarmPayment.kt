package com.garnevel.core.fnbui

/** Payment state of an alarm order. */
enum class AlarmPayment {
    /**
     * The payment state is not known.
     */
    Unknown,

    /** Already paid online. */
    PaidOnline,

    /** Paid after the order is accepted. */
    AfterAcceptance,

    /** Payment is awaiting a check. */
    AwaitingCheck,

    /** Collected from the customer on delivery. */
    CashOnDelivery,

    /**
     * Paid when the customer collects it.
     */
    PayAtPickup,
}
