package com.garnevel.core.model

/** How the delivery fee is computed. */
enum class DeliveryPricingMode { Distance, Zone }
