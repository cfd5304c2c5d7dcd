package com.garnevel.quickreceive.ui

import java.math.BigDecimal

/** Submit and save gating for one new-item draft. */
object NewVendorItemEntry {
    /**
     * The three `unit` values accepted. A closed set — the Unit row is a
     * picker, never a free-typed string.
     */
    val UNITS: List<String> = listOf("each", "piece", "pack")
    const val UNIT_EACH: String = "each"
    const val UNIT_PIECE: String = "piece"
    const val UNIT_PACK: String = "pack"

    /** The `name` length cap. */
    const val MAX_NAME: Int = 255

    /**
     * The `sku_code` length cap.
     */
    const val MAX_CODE: Int = 50

    /**
     * The local shape for `sku_code`:
     * `^[A-Za-z0-9][A-Za-z0-9._-]*$`, max 50, optional, so an
     * obviously-bad code is refused before submit.
     */
    private val CODE_PATTERN = Regex("^[A-Za-z0-9][A-Za-z0-9._\\-]*$")

    /**
     * The photo size ceiling. A file over it is refused here — never
     * re-encoded, never silently shrunk.
     */
    const val PHOTO_MAX_BYTES: Long = 8 * 1024 * 1024
    private val WHITESPACE_RUN = Regex("\\s+")

    /** Trims and collapses internal whitespace runs. */
    fun normalizeName(raw: String): String = raw.trim().replace(WHITESPACE_RUN, " ")

    fun normalizeCode(raw: String): String = raw.trim()

    /** Whether a candidate `name` passes local add-sheet validation. */
    fun isNameValid(raw: String): Boolean {
        val value = normalizeName(raw)
        if (value.isEmpty() || value.length > MAX_NAME) return false
        return value.none { char: Char -> char.isISOControl() }
    }

    /**
     * Candidate `sku_code` value local shape. Empty is valid — the code is
     * optional.
     */
    fun isCodeValid(raw: String): Boolean {
        val value = normalizeCode(raw)
        if (value.isEmpty()) return true
        return value.length <= MAX_CODE && value.matches(CODE_PATTERN)
    }

    fun isUnitValid(unit: String): Boolean = unit in UNITS

    /**
     * Non-null refusal code for a photo that is missing, empty or too large
     * to attach; `null` when the photo may be attached.
     */
    fun photoRefusal(exists: Boolean, sizeBytes: Long): String? = when {
        !exists || sizeBytes <= 0 -> "CLIENT_PHOTO_MISSING"
        sizeBytes > PHOTO_MAX_BYTES -> "CLIENT_PHOTO_TOO_LARGE"
        else -> null
    }

    /**
     * Applicability of a candidate `price_sell` value for this product. A
     * missing price is never valid.
     */
    fun isPriceValid(value: BigDecimal?): Boolean = value != null && VendorPriceEntry.isApplicable(value)

    /**
     * Whether the draft can be submitted. The photo is optional; the rest are
     * the `required` / shape rules, mirrored locally so the button never fires
     * a request that would certainly be refused.
     */
    fun isComplete(draft: NewVendorItemDraft): Boolean =
        isNameValid(draft.name) &&
            isCodeValid(draft.code) &&
            isUnitValid(draft.unit) &&
            isPriceValid(draft.price)

    /**
     * Whether a scanned string *looks like* a product code rather than
     * free text.
     *
     * The check requires *all* of:
     *  - valid `sku_code` shape (alnum start, alnum/`.`/`_`/`-` interior,
     *    max 50) — whitespace, `/`, `:`, `?` or `=` all fail;
     *  - at least one digit — plain words are not taken as codes.
     */
    fun looksLikeTypedCode(text: String): Boolean {
        val normalized = normalizeCode(text)
        if (normalized.isEmpty() || normalized.length > MAX_CODE) return false
        if (!normalized.matches(CODE_PATTERN)) return false
        return normalized.any { it.isDigit() }
    }
}
