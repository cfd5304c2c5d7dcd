package com.garnevel.core.i18n

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the runtime language choice in [SharedPreferences].
 *
 * An explicit choice is stored under [key]; a provisioned culture is stored under a
 * separate key and is used only while no explicit choice exists. [wrap] and [wrapIn]
 * return a context whose resources resolve in the chosen language.
 */
class LanguageController(
    private val prefs: SharedPreferences,
    private val key: String = KEY,
) {
    constructor(context: Context, prefsName: String, key: String = KEY) :
        this(context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE), key)

    /**
     * Read once at construction; later edits to prefs by other code do not update this flow.
     */
    private val _language = MutableStateFlow(storedLanguage(prefs, key))
    val language: StateFlow<AppLanguage> = _language.asStateFlow()

    fun set(language: AppLanguage) {
        // Writing key makes hasExplicitChoice true, so later provisioning stops changing the live
        // language.
        prefs.edit().putString(key, language.tag).apply()
        _language.value = language
    }

    /** True when a language was chosen explicitly; such a choice outranks provisioning. */
    val hasExplicitChoice: Boolean
        get() = prefs.contains(key)

    /**
     * Store the provisioned culture in its own slot and apply it live unless an explicit
     * choice exists. Unknown culture => no-op.
     */
    fun applyProvisionedLanguage(culture: String?) {
        val proposed = AppLanguage.fromCultureOrNull(culture) ?: return
        // Stored even under an explicit choice, so storedLanguage falls back to it once key is
        // absent.
        prefs.edit().putString(provisionedKey(key), proposed.tag).commit()
        if (!hasExplicitChoice) _language.value = proposed
    }

    /**
     * Drop any explicit choice, store [culture] as the provisioned language and apply it.
     * Unknown culture => no-op.
     */
    fun adoptLaunchLanguage(culture: String?) {
        val confirmed = AppLanguage.fromCultureOrNull(culture) ?: return
        // Removal and write share one edit, so no reader sees the old explicit choice beside the
        // new culture.
        prefs.edit().remove(key).putString(provisionedKey(key), confirmed.tag).commit()
        _language.value = confirmed
    }

    companion object {
        const val KEY = "app_language"

        /** Where the provisioned culture lives, apart from [key]. */
        internal fun provisionedKey(key: String) = "${key}_provisioned"

        /**
         * An explicit user choice beats the provisioned one; with neither, English.
         */
        internal fun storedLanguage(prefs: SharedPreferences, key: String): AppLanguage =
            AppLanguage.fromTag(prefs.getString(key, null) ?: prefs.getString(provisionedKey(key), null))

        /** Wraps [base] in the persisted language. */
        fun wrap(base: Context, prefsName: String, key: String = LanguageController.KEY): Context {
            val prefs = base.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // Reads prefs directly, so prefsName and key must match the controller's to agree with
            // it.
            return wrapIn(base, storedLanguage(prefs, key))
        }

        /**
         * Returns [base] rewrapped so resources resolve in [language]; also sets the
         * default [Locale].
         */
        fun wrapIn(base: Context, language: AppLanguage): Context {
            // Language only, no region; setDefault changes the default Locale for the whole
            // process.
            val locale = Locale(language.tag)
            Locale.setDefault(locale)
            val config = Configuration(base.resources.configuration)
            config.setLocale(locale)
            val localized = base.createConfigurationContext(config)
            return LocalizedContext(localized, base)
        }
    }
}
