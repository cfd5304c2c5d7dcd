package com.garnevel.core.model

/**
 * How Thai line items print on ESC/POS receipts.
 */
enum class ThaiTextMode {
    CodePage,
    Picture;

    /**
     * Name matching is case-sensitive, so "codepage" falls back to DEFAULT.
     */
    companion object {
        val DEFAULT = CodePage

        /** Unknown or missing stored values fall back to [DEFAULT] rather than throwing. */
        fun parse(name: String?): ThaiTextMode = entries.firstOrNull { it.name == name } ?: DEFAULT
    }
}
