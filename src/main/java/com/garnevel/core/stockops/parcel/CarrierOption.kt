package com.garnevel.core.stockops.parcel

/** One carrier in the picker: its short [code] (what is stored) and display [name]. */
data class CarrierOption(val code: String, val name: String)
