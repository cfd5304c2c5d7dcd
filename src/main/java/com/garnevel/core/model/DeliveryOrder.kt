package com.garnevel.core.model

/**
 * True for the "DELIVERY-FEE" product, matched by its product code ignoring case.
 */
fun Product.isDeliveryFeeProduct(): Boolean = code.equals("DELIVERY-FEE", ignoreCase = true)
