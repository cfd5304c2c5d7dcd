/*
 * Suspends while the actions print the raw bytes, returning the Boolean result of printRaw
 * unchanged.
 */
package com.garnevel.core.posui.settings

internal suspend fun printBytes(actions: LiteSettingsActions, bytes: ByteArray): Boolean =
    actions.printRaw(bytes)
