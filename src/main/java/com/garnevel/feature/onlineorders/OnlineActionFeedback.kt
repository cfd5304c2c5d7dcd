/*
 * Turns a failed action into the message operators see, choosing the text by failure kind. The raw
 * throwable is kept only when diagnostics are retained, and never for FullOnlineRefused.
 */
package com.garnevel.feature.onlineorders

/** Operator-visible failure copy plus the optional raw cause for diagnostics. */
data class OnlineActionFeedback(val message: String, val cause: Throwable?)

fun onlineActionFeedback(
    failure: Throwable?,
    fallback: String,
    text: (Int) -> String,
    retainDiagnostics: Boolean,
): OnlineActionFeedback {
    if (failure == null) return OnlineActionFeedback(message = "", cause = null)
    if (failure is FullOnlineRefused) {
        return OnlineActionFeedback(text(failure.messageId), null)
    }
    /**
     * A null message and a blank one such as "  " both end up as fallback.
     */
    val displayMessage = failure.message?.ifBlank { null } ?: fallback

    return OnlineActionFeedback(
        message = displayMessage,
        cause = if (retainDiagnostics) failure else null,
    )
}
