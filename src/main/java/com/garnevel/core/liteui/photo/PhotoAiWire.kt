package com.garnevel.core.liteui.photo

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.MissingNode
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Base64
import java.util.Locale

/**
 * Pure (de)serialization for the photo-AI requests and responses, hand-rolled over Jackson.
 *
 * The wire uses **PascalCase** keys (`Photo`, `Problems`, `Credit`…). Request nodes are built
 * with those keys set explicitly (`put("Photo"…)`); responses are read PascalCase-first with a
 * case-insensitive-key fallback (see [JsonNode.getFieldIgnoreCase]).
 */
internal object PhotoAiWire {

    // USE_BIG_DECIMAL_FOR_FLOATS + withExactBigDecimals so `Credit.Left` / `Credit.LastCharge`
    // (JSON numbers) parse as BigDecimal, not double.
    private val mapper = ObjectMapper()
        .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
        .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true))

    /** Normalize a label language to the wire `Language` (`en`/`ms`/`th`); null when the input is
     *  null or not one of those. */
    fun normalizeLanguage(raw: String?): String? = when (raw?.trim()?.lowercase()?.substringBefore('-')?.substringBefore('_')) {
        "en" -> "en"
        "ms" -> "ms"
        "th" -> "th"
        else -> null
    }

    /** Check request body: `{ "Photo": <base64>, "Language": <optional> }`. */
    fun encodeCheckRequest(photoJpeg: ByteArray, language: String? = null): String {
        val o = mapper.createObjectNode()
        o.put("Photo", Base64.getEncoder().encodeToString(photoJpeg))
        // Regional tags reduce to the base language: "en-GB" becomes "en", while "fr" leaves the
        // key out.
        val lang = normalizeLanguage(language)
        if (lang != null) o.put("Language", lang)
        return o.toString()
    }

    /**
     * Tidy request body: `{ "Photo": "<b64>" }`, plus `"Problems": [ … ]` (each problem's wire
     * name) when [problems] is not empty.
     */
    fun encodeTidyRequest(photoJpeg: ByteArray, problems: List<PhotoProblem> = emptyList()): String {
        val o = mapper.createObjectNode()
        o.put("Photo", Base64.getEncoder().encodeToString(photoJpeg))
        if (problems.isNotEmpty()) {
            // The key is left out entirely when there are no problems.
            val arr = o.putArray("Problems")
            problems.forEach { arr.add(it.wireName) }
        }
        return o.toString()
    }

    /**
     * Parse a check response (status code + body) into a [PhotoCheckResult]: 2xx Ok; 400
     * BadPhoto+Reason; 503 AiUnavailable (or AiOff via Reason); other → Failed.
     */
    @Throws(JsonProcessingException::class)
    fun parseCheckResponse(code: Int, body: String?): PhotoCheckResult {
        // An unparseable body yields a null root and a null reason, so non-2xx codes still map to
        // a result and a blank body reads as an empty object.
        val root = body?.let { runCatching { mapper.readTree(it.ifBlank { "{}" }) }.getOrNull() }
        val reason = root?.getFieldIgnoreCase("Reason")?.textOrNull()
        return when {
            // The 2xx branch parses the body again through parseCheck, which throws on malformed
            // JSON instead of falling back.
            code in 200..299 -> parseCheck(body.orEmpty())
            code == 400 -> PhotoCheckResult.BadPhoto(reason ?: "Photo")
            // A null reason never equals "AiOff", so a 503 without a reason is AiUnavailable.
            code == 503 && reason.equals("AiOff", ignoreCase = true) -> PhotoCheckResult.AiOff
            code == 503 -> PhotoCheckResult.AiUnavailable
            else -> PhotoCheckResult.Failed(reason ?: "HTTP $code")
        }
    }

    /** Parse an Ok check body. Reads PascalCase with a case-insensitive fallback; a blank body
     *  yields a verdict with no crop and no problems. An unparseable body throws. */
    @Throws(JsonProcessingException::class)
    fun parseCheck(body: String): PhotoCheckResult.Ok {
        val root = mapper.readTree(body.ifBlank { "{}" })
        // A non-array value gives no problems, and unrecognised names are dropped rather than
        // failing the parse.
        val problems = root.getFieldIgnoreCase("Problems")
            .takeIf { it.isArray }
            ?.mapNotNull { node -> parseProblem(node.textOrNull()) }
            .orEmpty()
        val crop = root.getFieldIgnoreCase("Crop").takeIf { it.isObject }?.let { c ->
            val x = c.getFieldIgnoreCase("X").floatOrNull()
            val y = c.getFieldIgnoreCase("Y").floatOrNull()
            val w = c.getFieldIgnoreCase("W").floatOrNull()
            val h = c.getFieldIgnoreCase("H").floatOrNull()
            // All four values must be present and the width and height must be positive, or there
            // is no crop.
            if (x != null && y != null && w != null && h != null && w > 0f && h > 0f)
                // Each value is clamped on its own, so x=1.4, w=0.3 becomes x=1, w=0.3.
                NormalizedCrop(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f), w.coerceIn(0f, 1f), h.coerceIn(0f, 1f))
            else null
        }
        // A missing or null Summary becomes an empty string.
        val summary = root.getFieldIgnoreCase("Summary").textOrNull().orEmpty().trim()
        return PhotoCheckResult.Ok(problems, crop, summary)
    }

    /**
     * Parse a tidy response into a [PhotoTidyResult]: 402 or Reason `NoCredit` →
     * [PhotoTidyResult.NoCredit] (with `Left` + `Currency`); `400` → [PhotoTidyResult.BadPhoto];
     * `404` with Reason `Shop` → [PhotoTidyResult.ShopNotFound]; `503` →
     * [PhotoTidyResult.AiUnavailable] / [PhotoTidyResult.AiOff]. A 2xx carries the tidied `Photo`
     * (base64, trimmed before decoding) + an optional `Credit` object.
     */
    fun parseTidy(code: Int, body: String?): PhotoTidyResult {
        val root = body?.let { runCatching { mapper.readTree(it.ifBlank { "{}" }) }.getOrNull() }
        val reason = root?.getFieldIgnoreCase("Reason")?.textOrNull()
        return when {
            code in 200..299 -> {
                val b64 = root?.getFieldIgnoreCase("Photo")?.textOrNull()?.trim()
                // Invalid base64 gives null, and a missing photo decodes to zero bytes; both end
                // as Failed("EmptyPhoto").
                val bytes = runCatching { Base64.getDecoder().decode(b64.orEmpty()) }.getOrNull()
                if (bytes == null || bytes.isEmpty()) PhotoTidyResult.Failed("EmptyPhoto")
                else PhotoTidyResult.Ok(
                    photoJpeg = bytes,
                    // Missing `CreditUsed` counts as used.
                    creditUsed = root?.getFieldIgnoreCase("CreditUsed")?.asBoolean(true) ?: true,
                    credit = root?.getFieldIgnoreCase("Credit")
                        ?.takeIf { it.isObject }
                        ?.let { obj ->
                            PhotoAiCredit(
                                left = obj.getFieldIgnoreCase("Left").decimalOrNull(),
                                currency = obj.getFieldIgnoreCase("Currency").textOrNull(),
                                lastCharge = obj.getFieldIgnoreCase("LastCharge").decimalOrNull(),
                            )
                        },
                )
            }
            // This is checked before 400, 404 and 503, so a NoCredit reason wins under any non-2xx
            // code.
            code == 402 || reason.equals("NoCredit", ignoreCase = true) -> PhotoTidyResult.NoCredit(
                // The no-credit body carries `Left` + `Currency`; see [formatMoney] for display.
                left = root?.getFieldIgnoreCase("Left")?.decimalOrNull(),
                currency = root?.getFieldIgnoreCase("Currency")?.textOrNull(),
            )
            code == 400 -> PhotoTidyResult.BadPhoto(reason ?: "Photo")
            // A 404 without the Shop reason falls through to Failed.
            code == 404 && reason.equals("Shop", ignoreCase = true) -> PhotoTidyResult.ShopNotFound
            code == 503 && reason.equals("AiOff", ignoreCase = true) -> PhotoTidyResult.AiOff
            code == 503 -> PhotoTidyResult.AiUnavailable
            else -> PhotoTidyResult.Failed(reason ?: "HTTP $code")
        }
    }

    /**
     * Parse the `PhotoAi` flag out of a config response with a case-insensitive field read.
     * Defaults to `false` (off) on a null/blank/malformed body or a missing field.
     */
    fun parseConfigPhotoAi(body: String?): Boolean {
        if (body.isNullOrBlank()) return false
        // Malformed JSON counts as off rather than throwing.
        val root = runCatching { mapper.readTree(body) }.getOrNull() ?: return false
        return root.getFieldIgnoreCase("PhotoAi").asBoolean(false)
    }

    /**
     * Format a monetary amount with a currency prefix (MYR → RM, THB → ฿, SGD → S$, else the
     * code followed by a space). Amount is always dp=2. Null/blank currency falls back to `RM`.
     */
    fun formatMoney(amount: BigDecimal, currency: String?): String {
        // Null and blank both mean MYR, so the `!!` below is only reached with a non-null
        // currency.
        val prefix = when (currency?.trim()?.uppercase()) {
            "MYR", null, "" -> "RM"
            "THB" -> "฿"
            "SGD" -> "S$"
            else -> "${currency!!.trim().uppercase()} "
        }
        // With HALF_UP, 12.345 with "thb" gives "฿12.35", and 5 with "usd" gives "USD 5.00".
        return prefix + amount.setScale(2, RoundingMode.HALF_UP).toPlainString()
    }

    /**
     * Both the underscored and joined spellings are accepted, as are "centre" and "center".
     */
    private fun parseProblem(raw: String?): PhotoProblem? = when (raw?.trim()?.lowercase()) {
        "blurry" -> PhotoProblem.Blurry
        "off_center", "off_centre", "offcenter", "offcentre" -> PhotoProblem.OffCentre
        "toosmall", "too_small" -> PhotoProblem.TooSmall
        "otherthings", "other_things" -> PhotoProblem.OtherThings
        "dark" -> PhotoProblem.Dark
        else -> null
    }

    /**
     * Read the exact key first, then fall back to a case-insensitive key scan so a differently
     * cased body still parses. Returns [MissingNode] when nothing matches.
     */
    private fun JsonNode.getFieldIgnoreCase(name: String): JsonNode {
        // The exact key wins; otherwise the first key in field order that matches
        // case-insensitively is used.
        this.get(name)?.let { return it }
        val it = fields()
        while (it.hasNext()) {
            val (k, v) = it.next()
            if (k.equals(name, ignoreCase = true)) return v
        }
        return MissingNode.getInstance()
    }

    /**
     * A non-text scalar returns its text form, so the number 5 reads as "5".
     */
    private fun JsonNode.textOrNull(): String? = if (isNull || isMissingNode) null else asText()
    private fun JsonNode.floatOrNull(): Float? = when {
        isNumber -> numberValue().toFloat()
        isTextual -> asText().trim().toFloatOrNull()
        else -> null
    }

    /** Read a JSON number (or numeric text) as a BigDecimal money amount, not a float. */
    private fun JsonNode.decimalOrNull(): BigDecimal? = when {
        // Exact big-decimal nodes keep the JSON digits, so 1.10 stays 1.10.
        isNumber -> decimalValue()
        isTextual -> asText().trim().toBigDecimalOrNull()
        else -> null
    }
}
