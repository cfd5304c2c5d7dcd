/*
 * Suspending function that takes two strings and does nothing, fitting a suspend (String, String)
 * -> Unit slot.
 */
package com.garnevel.core.litesignup

internal suspend fun noOpPair(@Suppress("UNUSED_PARAMETER") a: String, @Suppress("UNUSED_PARAMETER") b: String) {}
