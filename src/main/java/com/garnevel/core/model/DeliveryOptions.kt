/*
 * Lists order service types, each bound to a fixed cs code from 0 to 3.
 */
package com.garnevel.core.model

enum class DeliveryOptions(override val cs: Int) : CsEnum {
    OverTheCounter(0),
    DineIn(1),
    PickUp(2),
    Delivery(3),
}
