package com.garnevel.core.liteui.photo

/**
 * The AI photo proxy service.
 */
interface PhotoAiService {
    /** `POST /api/lite/items/photo/check` — photo quality triage. */
    suspend fun check(photoJpeg: ByteArray, language: String? = null): PhotoCheckResult

    /** `POST /api/lite/items/photo/tidy` — cleaned photo edit for the selected problems. */
    suspend fun tidy(photoJpeg: ByteArray, problems: List<PhotoProblem> = emptyList()): PhotoTidyResult
}
