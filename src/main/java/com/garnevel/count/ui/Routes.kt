/*
 * Keeps the screen route names as compile-time string constants inside a private object, so only
 * code in this file can refer to them.
 */
package com.garnevel.count.ui

/** Navigation routes for the Count app. */
private object Routes {
    const val PROVISIONING = "provisioning"
    const val PIN = "pin"
    const val START = "start"
    const val COUNT = "count"
    const val HELD = "held"
    const val POST = "post"
    const val POSTED = "posted"
    const val SETTINGS = "settings"
    const val SESSION = "session"
}
