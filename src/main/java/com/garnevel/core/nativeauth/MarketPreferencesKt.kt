/*
 * Supports MarketPreferences by reading device locales, asking the server for a country, and tying
 * an instance to a composable's lifetime. rememberMarket keeps one instance per composition,
 * registers its listener while in composition, and runs detect again whenever server changes. The
 * app language tag is stored in a separate preferences file. wrapMarketLanguage applies that tag
 * to a context's configuration. setMarketLanguage saves it, then applies it through LocaleManager
 * on Android 13 and later, or by recreating the hosting activity on older versions.
 */
@file:JvmName("MarketPreferencesKt")

package com.garnevel.core.nativeauth

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

fun phonePreferredLanguages(): List<String> {
    val locales = Resources.getSystem().configuration.locales
    // Tags keep the system's preference order, for example a list of en-US then fr-FR.
    return List(locales.size()) { locales[it].toLanguageTag() }
}

/**
 * A blank server returns null without any network call; exceptions, timeouts, a non-200 status or
 * a blank Country value also give null.
 */
internal suspend fun requestCountry(server: String): String? = withContext(Dispatchers.IO) {
    if (server.isBlank()) return@withContext null
    runCatching {
        // Trailing slashes are trimmed so the path joins with exactly one slash.
        val connection = URL("${server.trimEnd('/')}/api/public/geo").openConnection() as HttpURLConnection
        try {
            // These timeouts limit how long detect waits on the server before the locale fallback.
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != 200) null
            else JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).authText("Country").takeIf { it.isNotBlank() }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()
}

@Composable
internal fun rememberMarket(server: String): MarketPreferences {
    // Using the application context keeps the remembered instance from holding on to an activity.
    val context = LocalContext.current.applicationContext
    val preferences = remember { MarketPreferences(context) }
    DisposableEffect(preferences) {
        preferences.listen()
        onDispose { preferences.dispose() }
    }
    // A new server value cancels the running detect and starts another, which returns at once if a
    // country is already settled.
    LaunchedEffect(server) { preferences.detect(context, server) }
    return preferences
}

internal fun wrapMarketLanguage(context: Context): Context {
    val tag = context.getSharedPreferences("khai-language", Context.MODE_PRIVATE)
        .getString("language", null) ?: return context
    // The configuration is copied so the context's own configuration is not changed.
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocale(Locale.forLanguageTag(tag))
    return context.createConfigurationContext(configuration)
}

internal fun setMarketLanguage(context: Context, language: String) {
    context.getSharedPreferences("khai-language", Context.MODE_PRIVATE)
        .edit().putString("language", language).commit()
    // The tag is committed first, so a recreated activity that wraps its context with
    // wrapMarketLanguage reads the new value.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.getSystemService(LocaleManager::class.java)!!.applicationLocales =
            LocaleList.forLanguageTags(language)
    } else {
        var current: Context = context
        // Walks the wrapper chain down to an Activity; if none is found, nothing is recreated.
        while (current !is Activity && current is ContextWrapper) {
            current = current.baseContext
        }
        (current as? Activity)?.recreate()
    }
}
