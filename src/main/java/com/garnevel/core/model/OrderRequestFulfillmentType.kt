/*
 * Lists fulfillment methods, each carrying a fixed cs code from zero.
 */
package com.garnevel.core.model

enum class OrderRequestFulfillmentType(override val cs: Int) : CsEnum { Pickup(0), OwnDelivery(1), ThirdPartyCourier(2) }
