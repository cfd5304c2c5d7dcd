/*
 * Builds a lambda that holds off on openSignIn until it runs, keeping the context and serverUrl
 * given at creation.
 */
package com.garnevel.core.litesignup

internal fun openSignInDeferred(context: android.content.Context, serverUrl: String): () -> Unit =
    { openSignIn(context, serverUrl) }
