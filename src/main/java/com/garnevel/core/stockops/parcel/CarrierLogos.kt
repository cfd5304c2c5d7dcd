package com.garnevel.core.stockops.parcel

import com.garnevel.core.stockops.R

// Maps a normalized carrier code to its brand logo drawable. Carriers absent here
// (and a null code) give null.
internal object CarrierLogos {
    private val LOGOS: Map<String, Int> = mapOf(
        "thaipost" to R.drawable.carrier_thaipost,
        "flash" to R.drawable.carrier_flash,
        "kex" to R.drawable.carrier_kex,
        "spx" to R.drawable.carrier_spx,
        "jt" to R.drawable.carrier_jt,
        "ninjavan" to R.drawable.carrier_ninjavan,
        "best" to R.drawable.carrier_best,
    )

    /**
     * Lowercasing lets "Flash" match "flash"; a null code looks up a null key, which no entry has,
     * so it gives null.
     */
    fun of(code: String?): Int? = LOGOS[code?.lowercase()]
}
