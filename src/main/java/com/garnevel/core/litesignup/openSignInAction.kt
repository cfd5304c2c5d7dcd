/*
 * Returns a callback that calls openSignIn with the captured context and serverUrl only when it is
 * invoked.
 */
package com.garnevel.core.litesignup

import android.content.Context

internal fun openSignInAction(context: Context, serverUrl: String): () -> Unit =
    { openSignIn(context, serverUrl) }
