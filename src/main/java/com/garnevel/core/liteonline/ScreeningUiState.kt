/*
 * Immutable screen state whose defaults describe an idle form: nothing busy, no problems, an empty
 * reply, no photo, and not yet sent.
 */
package com.garnevel.core.liteonline

data class ScreeningUiState(
    val photoBusy: Boolean = false,
    val photoProblem: ScreeningProblem? = null,
    val reply: String = "",
    val replyPhoto: ByteArray? = null,
    val replyBusy: Boolean = false,
    val replyProblem: ScreeningProblem? = null,
    val replySent: Boolean = false,
)
