/*
 * Describes what a scan produced: a failed check, a matched code, or an unreadable code.
 */
package com.garnevel.shelf.ui

import com.garnevel.shelf.domain.ScanCheck

sealed interface ScanFeedback {
    data class Problem(val check: ScanCheck) : ScanFeedback

    data class Matched(val code: String) : ScanFeedback

    data class Unreadable(val code: String) : ScanFeedback
}
