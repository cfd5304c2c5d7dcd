/*
 * Holds fixed Shelf defaults, including a server URL, a 20-second poll interval and a preferences
 * name.
 */
package com.garnevel.shelf

/** Central Shelf defaults. */
object AppConfig {
    val defaultServerUrl = "https://app.server.example"

    val manifestUrl = ""

    const val pollMillis: Long = 20_000L
    const val terminalMode: String = "ShelfRestock"
    const val languagePrefs = "garnevel.shelf.prefs"
}
