package com.garnevel.core.model

/** How a delivery zone matches an address. */
enum class DeliveryZoneKind { Ring, Postcode, Area }
