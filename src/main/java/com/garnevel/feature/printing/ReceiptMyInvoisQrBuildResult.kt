/*
 * Holds the outcome of a QR build: a url on success, or a possibly null error message on failure.
 */
package com.garnevel.feature.printing

data class ReceiptMyInvoisQrBuildResult(
    val success: Boolean,
    val url: String?,
    val errorMessage: String?,
) {
    /**
     * Building through ok and failure keeps url and errorMessage mutually exclusive, which the
     * public constructor alone does not enforce.
     */
    companion object {
        fun ok(url: String): ReceiptMyInvoisQrBuildResult =
            ReceiptMyInvoisQrBuildResult(success = true, url = url, errorMessage = null)

        fun failure(message: String?): ReceiptMyInvoisQrBuildResult =
            ReceiptMyInvoisQrBuildResult(success = false, url = null, errorMessage = message)
    }
}
