@file:JvmName("PhoneRulesKt")

package com.garnevel.core.signupkit

import android.content.Context
import android.telephony.TelephonyManager
import com.garnevel.core.nativeauth.MarketRules

/**
 * Device SIM country -> a supported dial country, "MY" when unknown or unsupported.
 * Reads `simCountryIso` first, then `networkCountryIso` as the fallback.
 */
fun simDialCountry(context: Context): String {
    // getSystemService may return null, so every read goes through tm?.
    val tm = context.getSystemService(TelephonyManager::class.java)
    // Any exception from the telephony reads becomes null, and null falls back to "MY".
    val iso = runCatching {
        tm?.simCountryIso?.takeIf { it.isNotBlank() } ?: tm?.networkCountryIso
    }.getOrNull()
    return MarketRules.supported(iso) ?: "MY"
}
