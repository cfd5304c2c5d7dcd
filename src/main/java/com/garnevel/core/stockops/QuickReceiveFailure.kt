package com.garnevel.core.stockops

/**
 * Decides whether a failed quick-receive submission should be retried, from an
 * explicit retry flag, the server error code and the HTTP status.
 */
object QuickReceiveFailure {

    private val RETRYABLE_CLIENT_CODES = setOf(408, 429)

    /**
     * Server error codes that are permanent rejections and must not be retried.
     * An unknown non-blank code is treated as permanent as well.
     */
    val PERMANENT_ERROR_CODES: Set<String> = setOf(
        "MISSING_DOCUMENT_ID",
        "MISSING_STORE",
        "NO_ITEMS",
        "NO_QUANTITY",
        "UNMATCHED_LINES",
        "MISSING_SUPPLIER",
        "INVALID_ATTACHMENT",
        "AMBIGUOUS_ATTACHMENT_SOURCE",
        "MISSING_ATTACHMENT_SOURCE",
        "INVALID_ATTACHMENT_SOURCE",
        "ATTACHMENT_SOURCE_NOT_FOUND",
        "ATTACHMENT_SOURCE_CONTENT_MISMATCH",
        "ATTACHMENT_TOO_LARGE",
        "UNSUPPORTED_ATTACHMENT_TYPE",
        "INVALID_ATTACHMENT_CONTENT",
        "ATTACHMENT_TYPE_MISMATCH",
        "ATTACHMENT_IMAGE_TOO_LARGE",
        "ATTACHMENT_FINAL_CONTENT_CONFLICT",
        "INVALID_OWNERSHIP_MODE",
        "INVALID_VISIT_KIND",
        "IDEMPOTENCY_CONFLICT",
    )

    fun classify(
        httpStatus: Int?,
        errorCode: String?,
        isRetryable: Boolean? = null,
    ): SubmitFailureKind {
        // An explicit retry flag overrides both the error code and the HTTP status.
        if (isRetryable != null) return if (isRetryable) {
            SubmitFailureKind.Retryable
        } else {
            SubmitFailureKind.Permanent
        }
        if (errorCode == "ATTACHMENT_UPLOAD_FAILED") return SubmitFailureKind.Retryable
        if (errorCode == "CONSIGNMENT_POSTING_INCOMPLETE") return SubmitFailureKind.Retryable
        // Any other non-blank code is permanent. A blank code falls through to the status checks.
        if (!errorCode.isNullOrBlank()) return SubmitFailureKind.Permanent
        // A call with no HTTP status is retried.
        if (httpStatus == null) return SubmitFailureKind.Retryable
        // This must come before the 4xx check, since 408 and 429 fall inside 400..499.
        if (httpStatus in RETRYABLE_CLIENT_CODES) return SubmitFailureKind.Retryable
        if (httpStatus in 400..499) return SubmitFailureKind.Permanent
        // 5xx and every other non-4xx status are retried.
        return SubmitFailureKind.Retryable
    }
}
