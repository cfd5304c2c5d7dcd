package com.garnevel.core.liteonline.payments

/** Which page Payments is on right now. */
enum class PaymentsPage {
    Payments,
    Riders,
    Scan,
    Confirm,
    Bank,
}
