/*
 * Turns a thrown failure into an OnlineError kind. An IOException becomes a Network error, and any
 * other non-HTTP throwable becomes a Server error carrying its message. An OnlineShopHttpException
 * is sorted by status and case-insensitive reason in a fixed order, where the first match wins.
 */
package com.garnevel.core.liteonline

import java.io.IOException

internal fun errorOf(e: Throwable): OnlineError = when (e) {
    is IOException -> OnlineError(OnlineErrorKind.Network)
    is OnlineShopHttpException -> when {
        // 401 is tested first, so an expired session outranks any reason the server sent.
        e.status == 401 -> OnlineError(OnlineErrorKind.SessionExpired)
        // The kind is picked off the structured reason.
        e.reason.equals("ShopName", ignoreCase = true) ->
            OnlineError(OnlineErrorKind.ShopName)
        // When DetailField.of recognises the reason, the payload is the server's fields joined by
        // commas, or the reason alone if none came; fields [name, phone] give "name,phone".
        DetailField.of(e.reason) != null ->
            OnlineError(
                OnlineErrorKind.Details,
                e.fields.ifEmpty { listOf(e.reason!!) }.joinToString(","),
            )
        e.reason.equals("Restricted", ignoreCase = true) ->
            OnlineError(OnlineErrorKind.Restricted)
        e.reason.equals("Hours", ignoreCase = true) ->
            OnlineError(OnlineErrorKind.Hours)
        e.reason.equals("Price", ignoreCase = true) ->
            OnlineError(OnlineErrorKind.NoPrice)
        e.reason.equals("Photo", ignoreCase = true) ||
            e.reason.equals("PhotoTooLarge", ignoreCase = true) ||
            e.reason.equals("NotAnImage", ignoreCase = true) -> OnlineError(
            OnlineErrorKind.Photo,
            // Only a too-large photo carries its reason along.
            if (e.reason.equals("PhotoTooLarge", ignoreCase = true)) e.reason else null,
        )
        e.reason.equals("OwnerPin", ignoreCase = true) || e.status == 403 ->
            OnlineError(OnlineErrorKind.OwnerPin)
        e.status == 404 -> OnlineError(OnlineErrorKind.NotFound)
        else -> OnlineError(
            OnlineErrorKind.Server,
            // Reason and server message, or the bare status when both are missing.
            listOfNotNull(e.reason, e.serverMessage).joinToString(": ")
                .ifBlank { "HTTP ${e.status}" },
        )
    }
    else -> OnlineError(OnlineErrorKind.Server, e.message)
}
