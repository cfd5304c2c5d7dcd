package com.garnevel.core.liteonline.payments

/** A trusted rider. */
data class TrustedRider(val riderId: String, val name: String, val phone: String)
