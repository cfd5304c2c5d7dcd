package com.garnevel.core.model

/**
 * The ESC/POS character code tables (`ESC t n`) that hold Thai glyphs, as the printer settings
 * store them and the code page probe prints them.
 */
object ThaiCodePage {
    /** The page used when nothing valid is stored: Thai character code 18. */
    const val DEFAULT = 26

    /**
     * The Thai tables of the ESC/POS `ESC t n` list, in number order: 20 (Thai code 42), 21 (11),
     * 22 (13), 23 (14), 24 (16), 25 (17) and 26 (18).
     */
    val CANDIDATES: List<Int> = listOf(20, 21, 22, 23, 24, 25, 26)

    /** Returns [page] when it is one of [CANDIDATES]; any other number falls back to [DEFAULT]. */
    fun sanitize(page: Int): Int = if (page in CANDIDATES) page else DEFAULT
}
