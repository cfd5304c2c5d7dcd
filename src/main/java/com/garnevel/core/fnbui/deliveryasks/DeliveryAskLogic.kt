package com.garnevel.core.fnbui.deliveryasks

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.garnevel.core.wire.JsonCodec
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.util.Locale
import java.util.UUID

/**
 * Pure delivery-ask helpers: the lenient DTO parse, the ring / which-ask-to-show selection,
 * and the answer rules. No state, no I/O.
 */
object DeliveryAskLogic {

    // ── Status strings ──
    const val ASKING = "Asking"

    /** Ring cadence, in milliseconds. */
    const val RING_EVERY_MS = 10_000L

    // ── ETA bounds ─────────────────────────────────────────────────────────
    const val MIN_ETA = 5
    const val MAX_ETA = 180
    const val DEFAULT_ETA = 40
    val ETA_CHOICES = listOf(20, 40, 60)

    /** Upper bound (in SEN) for the fee field. */
    const val MAX_FEE_SEN = 100_000

    // ── Parsing ────────────────────────────────────────────────────────────
    /**
     * Parse a JSON array of asks, either bare or OData-wrapped (`{ "value": [...] }`).
     * Entries that don't parse are skipped; duplicates by id keep the first.
     */
    fun parseList(text: String, receivedAtMs: Long): List<DeliveryAsk> {
        // Malformed text throws here, unlike parseOne, which returns null instead.
        val root = JsonCodec.mapper.readTree(text)
        val arr = when {
            // Any root that is neither an array nor an object with an array "value" yields an
            // empty list.
            root == null -> emptyList()
            root.isArray -> root.toList()
            else -> {
                val value = root.get("value")
                if (value != null && value.isArray) value.toList() else emptyList()
            }
        }
        return arr.mapNotNull { parse(it, receivedAtMs) }.distinctBy { it.id }
    }

    /** Parse one DTO, or null if the body isn't a valid ask. */
    fun parseOne(text: String, receivedAtMs: Long): DeliveryAsk? =
        runCatching { parse(JsonCodec.mapper.readTree(text), receivedAtMs) }.getOrNull()

    fun parse(n: JsonNode, receivedAtMs: Long): DeliveryAsk? {
        // An entry with a missing or non-UUID Id is dropped entirely.
        val id = text(n, "Id")?.let { uuid(it) } ?: return null
        return DeliveryAsk(
            id = id,
            status = text(n, "Status") ?: ASKING,
            customerName = (text(n, "CustomerName") ?: "").trim(),
            dropArea = text(n, "DropArea")?.trim()?.ifEmpty { null },
            // Tolerate either number or decimal-string encodings.
            distanceKm = text(n, "DistanceKm")?.toDoubleOrNull(),
            basketSen = text(n, "BasketSen")?.toDoubleOrNull()?.toLong(),
            orderId = text(n, "OrderId")?.let { uuid(it) },
            orderNo = text(n, "OrderNo")?.takeIf { it.isNotBlank() },
            currency = text(n, "Currency"),
            askedAt = time(n, "AskedAt"),
            answerBy = time(n, "AnswerBy"),
            secondsLeft = text(n, "SecondsLeft")?.toDoubleOrNull()?.toInt() ?: 0,
            suggestedFeeSen = text(n, "SuggestedFeeSen")?.toDoubleOrNull()?.toInt() ?: 0,
            feeSen = text(n, "FeeSen")?.toDoubleOrNull()?.toInt(),
            etaMinutes = text(n, "EtaMinutes")?.toDoubleOrNull()?.toInt(),
            answeredAt = time(n, "AnsweredAt"),
            quoteUntil = time(n, "QuoteUntil"),
            usedOrderId = text(n, "UsedOrderId")?.let { uuid(it) },
            receivedAtMs = receivedAtMs
        )
    }

    /**
     * The server's refusal reason: either a bare JSON string or an object's `Reason` field.
     * A non-JSON or blank body degrades to null so the caller can fall back to a generic
     * message.
     */
    fun reasonOf(text: String): String? =
        runCatching {
            val node = JsonCodec.mapper.readTree(text)
            // A JSON object without "Reason", or any other node, gives null.
            if (node.isTextual) node.asText() else text(node, "Reason")
        }.getOrNull()?.takeIf { it.isNotBlank() }

    // ── Ring selection ──────────────────────────────────────────────────────
    /** The asks still open at [nowMs], most-urgent (fewest seconds left) first. */
    fun waiting(asks: List<DeliveryAsk>, nowMs: Long): List<DeliveryAsk> =
        asks.filter { it.openAt(nowMs) }.sortedBy { it.secondsLeftAt(nowMs) }

    /** Whether the bell should ring right now (something is waiting). */
    fun shouldRing(asks: List<DeliveryAsk>, nowMs: Long): Boolean = waiting(asks, nowMs).isNotEmpty()

    /**
     * The single ask the cashier should see: a manually-opened ask (by [openId], if still
     * around) wins; otherwise the most-urgent waiting ask not in [hidden];
     * null when none is waiting.
     */
    fun toShow(asks: List<DeliveryAsk>, nowMs: Long, openId: UUID?, hidden: Set<UUID>): DeliveryAsk? {
        // A manually opened ask is returned even if it is hidden or no longer open, as long as it
        // is still in the list.
        if (openId != null) asks.firstOrNull { it.id == openId }?.let { return it }
        return waiting(asks, nowMs).firstOrNull { it.id !in hidden }
    }

    // ── Fee handling (SEN ↔ major-unit text) ─────────────────────────────────────
    /**
     * Format a SEN fee in its decimal display, no currency label. With [decimals] 0 the fee
     * is rounded to a whole unit; otherwise it shows two decimal places.
     */
    fun feeText(sen: Int, decimals: Int): String {
        // e.g. 1250 SEN gives "13" with decimals 0 (frac 50 rounds up), or "12.50" otherwise.
        val whole = sen / 100
        val frac = sen % 100
        return if (decimals <= 0) {
            (if (frac >= 50) whole + 1 else whole).toString()
        } else {
            "%d.%02d".format(Locale.ROOT, whole, frac)
        }
    }

    /**
     * Parse a cashier-typed major-unit fee (commas and spaces are ignored, rounded half-up to
     * whole SEN) into SEN, or null if it isn't a non-negative number or exceeds [MAX_FEE_SEN].
     */
    fun parseFee(text: String): Int? {
        val cleaned = text.trim().replace(",", "").replace(" ", "")
        if (cleaned.isEmpty()) return null
        val bd = cleaned.toBigDecimalOrNull() ?: return null
        if (bd.signum() < 0) return null
        // Shifts to SEN and rounds half-up, e.g. "12.345" becomes 1234.5, then 1235 SEN; "1,000"
        // becomes 100000, exactly the cap.
        val sen = bd.movePointRight(2).setScale(0, RoundingMode.HALF_UP)
        // Reject above the cap in BigDecimal space, so a huge entry can never overflow Int below.
        if (sen > BigDecimal(MAX_FEE_SEN)) return null
        // Exact after the cap check, since 0..MAX_FEE_SEN fits an Int.
        return sen.toInt()
    }

    /**
     * Why an accept can't go yet, or null when it can. A valid fee is required for any
     * delivery (a free delivery is entered as 0), and the ETA must be within bounds.
     */
    fun missingForYes(feeText: String, etaMinutes: Int?): DeliveryAskMissing? {
        // The fee is checked first, so a bad fee is reported even when the ETA is also missing.
        if (parseFee(feeText) == null) return DeliveryAskMissing.Fee
        // Both bounds are inclusive: 5 and 180 are accepted.
        if (etaMinutes == null || etaMinutes !in MIN_ETA..MAX_ETA) return DeliveryAskMissing.Time
        return null
    }

    // ── Answer ───────────────────────────────────────────────────────────────
    /** The answer body. A decline sends `Deliver:false` and no fee/ETA; an accept sends both. */
    @Throws(JsonProcessingException::class)
    fun answerBody(deliver: Boolean, feeSen: Int?, etaMinutes: Int?): String {
        val dto: Map<String, Any?> = if (deliver) {
            mapOf("Deliver" to true, "FeeSen" to feeSen, "EtaMinutes" to etaMinutes)
        } else {
            // A decline carries no FeeSen or EtaMinutes keys at all.
            mapOf("Deliver" to false)
        }
        return JsonCodec.mapper.writeValueAsString(dto)
    }

    // ── Display helpers ───────────────────────────────────────────────────────
    /** Distance to one decimal place (e.g. "1.2 km"), or null when unknown or negative. */
    fun distanceText(km: Double?): String? {
        // Written as !(km >= 0.0) so NaN is rejected along with negatives.
        if (km == null || !(km >= 0.0)) return null
        return "%.1f km".format(Locale.ROOT, km)
    }

    /** A compact `m:ss` clock for the countdown. */
    fun clock(seconds: Int): String {
        // Negative input shows "0:00"; e.g. 125 shows "2:05".
        val s = seconds.coerceAtLeast(0)
        return "%d:%02d".format(Locale.ROOT, s / 60, s % 60)
    }

    // ── Lenient field access (PascalCase or camelCase key) ─────────────────────
    private fun text(node: JsonNode, key: String): String? {
        // The PascalCase key wins; otherwise the camelCase key is tried, so "Id" also matches
        // "id". asText() turns numeric nodes into digits, which is why number and string encodings
        // both parse.
        val child = node.get(key) ?: node.get(key.replaceFirstChar { it.lowercase() })
        if (child == null || child.isNull) return null
        return child.asText()
    }

    private fun uuid(text: String): UUID? =
        runCatching { UUID.fromString(text) }.getOrNull()

    private fun time(node: JsonNode, key: String): OffsetDateTime? =
        text(node, key)?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() }
}
