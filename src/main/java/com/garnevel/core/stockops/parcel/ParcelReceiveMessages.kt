package com.garnevel.core.stockops.parcel

/** The parcel page's messages, already translated by the consuming app. */
class ParcelReceiveMessages(
    val couldNotLoad: String,
    val receiveFailed: String,
    /** "Parcel received" naming the shipment number. */
    val received: (no: String) -> String,
)
