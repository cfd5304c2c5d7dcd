/*
 * Keeps the market country and whether it is settled in private shared preferences, mirrored into
 * Compose state so readers recompose when they change. Both values are read at construction, and
 * between listen and dispose a listener re-reads them on any change to this preferences file.
 * choose stores a user pick and re-arms language setup. detect fills the country from device and
 * server sources once nothing is settled. initializeLanguage then picks a language once for each
 * settled country.
 */
package com.garnevel.core.nativeauth

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.telephony.TelephonyManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MarketPreferences(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("khai-market", Context.MODE_PRIVATE)

    var country: String? by mutableStateOf(MarketRules.supported(prefs.getString("country", null)))
        private set
    var resolved: Boolean by mutableStateOf(prefs.getBoolean("resolved", false))
        private set

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        country = MarketRules.supported(prefs.getString("country", null))
        resolved = prefs.getBoolean("resolved", false)
    }

    fun listen() {
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    fun choose(value: String) {
        // A value that MarketRules.supported maps to null is ignored, leaving preferences and
        // state unchanged.
        val supported = MarketRules.supported(value) ?: return
        // Clearing languageInitialized makes the next initializeLanguage call pick a language for
        // the new country.
        prefs.edit()
            .putString("country", supported)
            .putBoolean("resolved", true)
            .putBoolean("languageInitialized", false)
            .commit()
        country = supported
        resolved = true
    }

    suspend fun detect(context: Context, server: String) {
        // Once choose or an earlier detect has stored a result, no lookups run.
        if (resolved) return
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Sources are passed as lambdas in the order SIM, network, server, system locale;
        // runCatching turns a failing telephony read into null.
        val detected = MarketRules.detect(
            { runCatching { telephony?.simCountryIso }.getOrNull() },
            { runCatching { telephony?.networkCountryIso }.getOrNull() },
            { requestCountry(server) },
            { Resources.getSystem().configuration.locales[0].country },
        )
        // The market may have been chosen while detection was running.
        if (prefs.getBoolean("resolved", false)) return
        prefs.edit()
            .putString("country", detected)
            .putBoolean("resolved", true)
            .commit()
        country = detected
        resolved = true
    }

    fun initializeLanguage(
        current: String,
        explicit: Boolean,
        select: (String) -> Unit,
    ) {
        // Without a country nothing is decided and the flag stays unset, so a later call tries
        // again.
        val country = country ?: return
        if (prefs.getBoolean("languageInitialized", false)) return
        // If the language was set explicitly and is in the country's list, it is kept and select
        // is not called; otherwise the country's default for the phone's languages is used, and a
        // null default returns with the flag still unset.
        val target = if (explicit && MarketRules.languages(country).contains(current)) current
        else MarketRules.defaultLanguage(country, phonePreferredLanguages()) ?: return
        // The flag is committed before select runs, so a repeat call while select takes effect
        // stops at the flag check.
        prefs.edit().putBoolean("languageInitialized", true).commit()
        if (target != current) select(target)
    }
}
