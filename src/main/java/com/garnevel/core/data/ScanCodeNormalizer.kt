package com.garnevel.core.data

/**
 * Normalize one barcode/label scan before it enters catalog lookup or persistence.
 *
 * Control characters (such as a reader's trailing Enter/Tab) are dropped and surrounding
 * whitespace is trimmed; internal spaces are kept.
 */
fun normalizeScanCode(raw: String): String =
    raw.filterNot { it.isISOControl() }.trim()
