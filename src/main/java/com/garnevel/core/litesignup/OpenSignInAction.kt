/*
 * Turns openSignIn, with a fixed context and server URL, into a plain callback.
 */
package com.garnevel.core.litesignup

import android.content.Context

internal class OpenSignInAction(
    private val context: Context,
    private val serverUrl: String,
) : () -> Unit {
    override fun invoke() = openSignIn(context, serverUrl)
}
