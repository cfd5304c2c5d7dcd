/*
 * Defines a flat set of String error codes in which every constant's value is exactly its own
 * name, so the identifier in code matches the text that is compared or returned.
 */
package com.garnevel.core.stockops

/**
 * API error codes returned by the terminal-inventory endpoints.
 */
object TerminalInventoryErrorCodes {
    /**
     * Being const val, each code is inlined at compile time and can be used in annotation
     * arguments or when branches.
     */
    const val INVALID_VISIT_KIND: String = "INVALID_VISIT_KIND"
    const val INVALID_OWNERSHIP_MODE: String = "INVALID_OWNERSHIP_MODE"
    const val MISSING_STORE: String = "MISSING_STORE"
    const val MISSING_SUPPLIER: String = "MISSING_SUPPLIER"
    const val NO_ITEMS: String = "NO_ITEMS"
    const val NO_QUANTITY: String = "NO_QUANTITY"
    const val UNMATCHED_LINES: String = "UNMATCHED_LINES"
    const val INVALID_ATTACHMENT_CONTENT: String = "INVALID_ATTACHMENT_CONTENT"
    const val ATTACHMENT_TOO_LARGE: String = "ATTACHMENT_TOO_LARGE"
    const val ATTACHMENT_TYPE_MISMATCH: String = "ATTACHMENT_TYPE_MISMATCH"
    const val ATTACHMENT_UPLOAD_FAILED: String = "ATTACHMENT_UPLOAD_FAILED"
    /**
     * The value is wrapped across two lines only for width and still matches the constant name.
     */
    const val CONSIGNMENT_POSTING_INCOMPLETE: String =
        "CONSIGNMENT_POSTING_INCOMPLETE"

    /**
     * This is a separate string from ATTACHMENT_TOO_LARGE, so matching one code never matches the
     * other.
     */
    const val ATTACHMENT_IMAGE_TOO_LARGE: String = "ATTACHMENT_IMAGE_TOO_LARGE"
    const val UNSUPPORTED_ATTACHMENT_TYPE: String = "UNSUPPORTED_ATTACHMENT_TYPE"

    // ── Attachment-source codes ───────────────────────────────────────────
    const val MISSING_DOCUMENT_ID: String = "MISSING_DOCUMENT_ID"
    const val INVALID_ATTACHMENT: String = "INVALID_ATTACHMENT"
    const val MISSING_ATTACHMENT_SOURCE: String = "MISSING_ATTACHMENT_SOURCE"
    const val ATTACHMENT_SOURCE_NOT_FOUND: String = "ATTACHMENT_SOURCE_NOT_FOUND"
    const val INVALID_ATTACHMENT_SOURCE: String = "INVALID_ATTACHMENT_SOURCE"
    const val AMBIGUOUS_ATTACHMENT_SOURCE: String = "AMBIGUOUS_ATTACHMENT_SOURCE"
    const val ATTACHMENT_SOURCE_CONTENT_MISMATCH: String = "ATTACHMENT_SOURCE_CONTENT_MISMATCH"
    const val ATTACHMENT_FINAL_CONTENT_CONFLICT: String = "ATTACHMENT_FINAL_CONTENT_CONFLICT"

    /**
     * This constant sits outside the attachment-source group even though it follows it.
     */
    const val IDEMPOTENCY_CONFLICT: String = "IDEMPOTENCY_CONFLICT"
}
