package com.garnevel.retail.lite.apporders

/**
 * How the order is paid at handover.
 */
enum class HandoverPayment {
    PaidInApp,

    SlipToCheck,

    CashAtPickup,

    CashOnDelivery,
}
