package com.garnevel.core.liteui.photo

import android.graphics.Bitmap

/**
 * UI state of the photo editor; the screen swaps its body according to
 * the current state.
 */
sealed interface PhotoAiUiState {
    data object Idle : PhotoAiUiState
    data object Checking : PhotoAiUiState
    /**
     * A null check lets tidying proceed and be shown without a PhotoCheckResult.Ok result.
     */
    data class Tidying(val check: PhotoCheckResult.Ok?) : PhotoAiUiState

    /**
     * [tidiedBitmap] is the displayable form of [tidiedJpeg]; [credit] is
     * the optional credit information shown alongside the result.
     */
    data class Ready(
        val check: PhotoCheckResult.Ok?,
        val tidiedBitmap: Bitmap,
        val tidiedJpeg: ByteArray,
        val credit: PhotoAiCredit? = null,
    ) : PhotoAiUiState

    /**
     * [kind] is a stable enum the screen maps to a localised string.
     */
    data class Error(
        val kind: ErrorKind,
        /** Formatted credit amount for display; null when not provided. */
        val creditLeftFormatted: String? = null,
    ) : PhotoAiUiState {
        /**
         * Each constant is mapped to a localised string by the screen, so adding, renaming or
         * removing one needs a matching change in that mapping.
         */
        enum class ErrorKind {
            NoCredit,
            AiOff,
            AiUnavailable,
            PhotoTooLarge,
            NotAnImage,
            BadPhoto,
            ShopNotFound,
            Offline,
            Failed,
        }
    }
}
