/*
 * Holds one status line as literal text or a string-resource ID with format arguments, marked as
 * info or error; the companion factories build each combination.
 */
package com.garnevel.quickreceive.ui

import androidx.annotation.StringRes

data class QuickReceiveStatus(
    val text: String = "",
    val isError: Boolean = false,
    @StringRes val messageId: Int? = null,
    val messageArgs: List<String> = emptyList(),
) {
    /**
     * A resource-based status counts as non-blank even when its text is empty.
     */
    val isBlank: Boolean
        get() = text.isBlank() && messageId == null

    companion object {
        /**
         * The default instance has empty text, no resource and no error flag.
         */
        val None = QuickReceiveStatus()

        fun info(text: String) = QuickReceiveStatus(text = text)

        fun info(@StringRes messageId: Int, vararg args: String) =
            QuickReceiveStatus(messageId = messageId, messageArgs = args.toList())

        fun error(text: String) = QuickReceiveStatus(text = text, isError = true)

        fun error(@StringRes messageId: Int, vararg args: String) =
            QuickReceiveStatus(isError = true, messageId = messageId, messageArgs = args.toList())
    }
}
