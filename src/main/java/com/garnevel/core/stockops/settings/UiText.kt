package com.garnevel.core.stockops.settings

/**
 * A piece of user-facing text that shared code produces WITHOUT touching a platform resource API:
 * a literal [Raw] string, or a string resource by the consuming app's R id [Res] plus raw format
 * args (or none).
 */
sealed interface UiText {
    /** A literal string, rendered as-is. */
    data class Raw(val value: String) : UiText

    /** A string resource by the consuming app's R id, with raw format args. */
    data class Res(val id: Int, val args: List<Any?> = emptyList()) : UiText

    /**
     * The vararg array is copied to a list so equal Res values compare equal; an array field would
     * compare by identity.
     */
    companion object {
        /** Convenience: `UiText.res(R.string.some_message, a, b)`. */
        fun res(id: Int, vararg args: Any?): UiText = Res(id, args.toList())
    }
}
