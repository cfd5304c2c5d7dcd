package com.garnevel.core.liteui.photo

/** What one AI photo check came back with. */
sealed interface PhotoCheckResult {
    /** The verdict: the problems found, an optional crop and a one-line summary. */
    data class Ok(
        val problems: List<PhotoProblem>,
        val crop: NormalizedCrop?,
        val summary: String,
    ) : PhotoCheckResult

    /** The photo was refused; [reason] names why. */
    data class BadPhoto(val reason: String) : PhotoCheckResult

    data object AiOff : PhotoCheckResult

    data object AiUnavailable : PhotoCheckResult

    data class Failed(val reason: String?) : PhotoCheckResult

    data object Offline : PhotoCheckResult
}
