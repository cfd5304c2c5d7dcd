package com.garnevel.core.designsystem.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

object SetupCodeFormat {
    const val LENGTH = 6
    const val PLACEHOLDER = "XXX-XXX"

    /** Upper bound on the characters [normalize] keeps. */
    const val MAX_LENGTH = 32

    /** Characters a new setup code may contain; [isCompleteNewCode] checks against it. */
    const val ALPHABET = "34679ACDEFHJKMNPRTWXY"

    /** Group size for the XXX-XXX display mask. */
    private const val GROUP = 3

    val codeTextStyle = TextStyle(
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 4.sp
    )

    /** Upper-cases [raw] and keeps only ASCII letters and digits, at most [MAX_LENGTH] of them. */
    fun normalize(raw: String?): String {
        if (raw.isNullOrEmpty()) return ""
        return buildString {
            for (c in raw.uppercase()) {
                if (c in 'A'..'Z' || c in '0'..'9') {
                    append(c)
                    // Checked after each kept character, so no more than MAX_LENGTH characters
                    // survive and anything after that is dropped.
                    if (length == MAX_LENGTH) break
                }
            }
        }
    }

    /**
     * What the setup-code field should show for [code]: the normalized code,
     * with a dash after the first group once it has 4 to 6 characters.
     */
    fun formatForDisplay(code: String?): String {
        val clean = normalize(code)
        // Codes of 1 to 3 or 7 or more characters stay undashed. For example, "ABCD" becomes
        // "ABC-D" and "ABCDEFG" stays unchanged.
        return if (clean.length in (GROUP + 1)..LENGTH) {
            clean.substring(0, GROUP) + '-' + clean.substring(GROUP)
        } else {
            clean
        }
    }

    /** True once [raw] normalizes to at least [LENGTH] characters. */
    fun isSubmittable(raw: String?): Boolean = normalize(raw).length >= LENGTH

    /**
     * Offline format check for a new setup code: exactly [LENGTH] characters,
     * all from [ALPHABET].
     */
    fun isCompleteNewCode(raw: String?): Boolean {
        val clean = normalize(raw)
        return clean.length == LENGTH && clean.all { it in ALPHABET }
    }

    /** True if [text] contains any of the characters typical of a link. */
    fun looksLikeLink(text: String?): Boolean = !text.isNullOrEmpty() && text.any { it in ":/.?=&" }

    /**
     * What the setup-code text field stores for [raw]. Link-shaped input, or
     * input that starts (or could start) an http/https scheme, is kept trimmed
     * but otherwise verbatim; everything else runs through [normalize].
     */
    fun fieldValue(raw: String): String {
        val trimmed = raw.trim()
        val schemePrefixes = listOf("http", "https")
        // A partial scheme such as "h" or "htt" is kept verbatim, so typing a link is not
        // upper-cased or stripped of punctuation partway through.
        val looksLikelyUrlPrefix = trimmed.isNotEmpty() &&
            (trimmed.startsWith("http", ignoreCase = true) ||
                    schemePrefixes.any { it.startsWith(trimmed, ignoreCase = true) })
        return if (looksLikeLink(trimmed) || looksLikelyUrlPrefix) trimmed else normalize(trimmed)
    }

    /** Whole minutes, rounded up, never less than one. */
    fun retryMinutes(retryAfterSec: Int): Int =
        ((retryAfterSec.coerceAtLeast(1) + 59) / 60).coerceAtLeast(1)

    val visualTransformation = VisualTransformation { text -> transform(text) }

    /**
     * Inserts the XXX-XXX dash once 4 to 6 letters or digits have been typed,
     * with an offset map that keeps the cursor in step with the dash.
     */
    fun transform(text: AnnotatedString): TransformedText {
        val digits = text.text
        // Only text that is already upper-case letters or digits gets the mask. Lowercase or
        // punctuation keeps the identity mapping.
        if (digits.length !in (GROUP + 1)..LENGTH ||
            !digits.all { it in 'A'..'Z' || it in '0'..'9' }
        ) {
            return TransformedText(text, OffsetMapping.Identity)
        }
        val formatted = digits.substring(0, GROUP) + '-' + digits.substring(GROUP)
        val original = digits.length
        val mapping = object : OffsetMapping {
            // Offsets past the third character shift by one for the dash. With "ABCD" shown as
            // "ABC-D", original offset 4 maps to 5.
            override fun originalToTransformed(offset: Int): Int =
                if (offset <= GROUP) offset else (offset + 1).coerceAtMost(original + 1)

            // Transformed offsets 3 and 4, on either side of the dash, both map back to original
            // 3. Results stay within GROUP..original.
            override fun transformedToOriginal(offset: Int): Int =
                if (offset <= GROUP) offset else (offset - 1).coerceIn(GROUP, original)
        }
        return TransformedText(AnnotatedString(formatted), mapping)
    }
}
