package com.garnevel.core.litesignup

/**
 * What a Google sign-in attempt came back with: something the wizard can act on.
 */
sealed interface GoogleResult {
    /** Done: a Google **id_token** to exchange via [LiteSignUpApi.googleSignIn]. */
    data class Token(val idToken: String) : GoogleResult

    /** User dismissed the picker. Not an error. */
    data object Cancelled : GoogleResult

    /** No usable Google credential was returned. */
    data object NoAccount : GoogleResult

    /** Anything else; [message] is the provider's error message, if any. */
    data class Failed(val message: String?) : GoogleResult
}
