package com.garnevel.stockaudit.ui

/** A transient audit status line, given as plain text or as a string resource with arguments. */

public data class AuditStatus(
    val text: String = "",
	val isError: Boolean = false,
    /**
     * A string resource to show in place of [text], formatted with [args]; null when [text] is used.
     */
    val messageId: Int? = null,
    val args: List<String> = emptyList(),
) {
    /**
     * A resource message has blank text, so checking text alone would wrongly report it as blank.
     */
    val isBlank: Boolean get() = text.isBlank() && messageId == null

    public companion object{

		val None: AuditStatus = AuditStatus()

		public fun error(text: String) = AuditStatus(text, isError = true)

		public fun info(text: String) = AuditStatus(text, isError= false)

		/**
		 * args become a List so data-class equality compares contents; a vararg array compares by
		 * identity.
		 */
		public fun error(messageId: Int, vararg args: String) = AuditStatus(
            isError = true,
            messageId = messageId,
            args = args.toList(),
        )

		public fun info(messageId: Int, vararg args: String) = AuditStatus(
            isError = false,
            messageId = messageId,
            args = args.toList(),
        )
    }
}
