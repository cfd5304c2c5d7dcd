package com.garnevel.core.fnbui

/** How the order is fulfilled. */
enum class AlarmFulfilment {
    /** Customer collects it. */
    Pickup,

    /** The order is delivered. */
    Delivery,

    /** Eaten in the store. */
    DineIn,
}
