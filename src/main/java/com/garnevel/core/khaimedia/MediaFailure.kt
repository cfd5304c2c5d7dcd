/*
 * Carries an HTTP status and a server reason. deleted means status 410 with reason MediaDeleted.
 */
package com.garnevel.core.khaimedia

class MediaFailure(
    val status: Int,
    val reason: String,
) : Exception("HTTP $status") {
    val deleted: Boolean
        get() = status == 410 && reason == "MediaDeleted"
}
