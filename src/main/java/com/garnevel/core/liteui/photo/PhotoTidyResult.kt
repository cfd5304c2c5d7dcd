package com.garnevel.core.liteui.photo

import java.math.BigDecimal

/** What one AI tidy request came back with. */
sealed interface PhotoTidyResult {
    /** A tidied photo, whether a credit was used, and the credit state. */
    data class Ok(
        val photoJpeg: ByteArray,
        val creditUsed: Boolean,
        val credit: PhotoAiCredit? = null,
    ) : PhotoTidyResult

    data object AiOff : PhotoTidyResult

    data object ShopNotFound : PhotoTidyResult

    data object AiUnavailable : PhotoTidyResult

    /** The balance is gone. */
    data class NoCredit(val left: BigDecimal? = null, val currency: String? = null) : PhotoTidyResult

    /**
     * A reason is always present here.
     */
    data class BadPhoto(val reason: String) : PhotoTidyResult

    /**
     * Unlike BadPhoto, the reason here can be null, so display code needs its own fallback text.
     */
    data class Failed(val reason: String?) : PhotoTidyResult

    data object Offline : PhotoTidyResult
}
