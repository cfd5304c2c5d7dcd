package com.garnevel.core.litemenu

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.MissingNode
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * JSON parsing for Lite Menu response bodies.
 */
object LiteMenuWire {
    /**
     * Floats parse as BigDecimal and keep their scale, so "12.50" stays 12.50 instead of becoming
     * 12.5 or a binary double.
     */
    internal val mapper: ObjectMapper = ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).setNodeFactory(JsonNodeFactory.withExactBigDecimals(true))

    /**
     * Returns null both for an absent key and for a JSON null value.
     */
    fun field(node: JsonNode, name: String): JsonNode? {
        val found = node.findFieldIgnoreCase(name)
        if (found.isMissingNode || found.isNull) {
            return null
        }
        return found
    }

    /** The exact key first, then a case-insensitive match; MissingNode when absent. */
    private fun JsonNode.findFieldIgnoreCase(name: String): JsonNode {
        get(name)?.let { return it }
        // A non-object node has no fields, so arrays and plain values always end in MissingNode.
        val iterator = fields()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // When several keys differ only by case, the first one in iteration order wins.
            if (entry.key.equals(name, ignoreCase = true)) {
                return entry.value
            }
        }
        return MissingNode.getInstance()
    }

    private fun JsonNode.textOrNull(): String? = if (isNull || isMissingNode) null else asText()

    private fun JsonNode.decimalOrNull(): BigDecimal? = when {
        isNumber -> decimalValue()
        // " 12.50 " gives 12.50. Text that is not a number gives null rather than throwing.
        isTextual -> asText().trim().toBigDecimalOrNull()
        else     -> null
    }

    /** Rows without a name are skipped; a missing or non-positive price marks the dish sold out. */
    fun parseRead(body: String): MenuReadResult.Read {
        val root = mapper.readTree(body)
        // A missing or non-array Items gives an empty dish list, not an error.
        val itemsNode = root.findFieldIgnoreCase("Items")

        val dishes = buildList {
            if (itemsNode.isArray) {
                for (item in itemsNode) {
                    val name = item.findFieldIgnoreCase("Name").textOrNull()?.trim().orEmpty()
                    if (name.isEmpty()) continue
                    // A price of 0 or below becomes null, which then marks the dish sold out.
                    val price = item.findFieldIgnoreCase("Price").decimalOrNull()?.takeIf { it.signum() > 0 }
                    val glance = item.findFieldIgnoreCase("Category").textOrNull()?.trim()?.ifEmpty { null }
                    // A missing Check reads as false, so only the price can mark the dish sold
                    // out.
                    val soldOut = item.findFieldIgnoreCase("Check").asBoolean(false) || price == null
                    add(ReadDish(name = name, category = glance, price = price, check = soldOut))
                }
            }
        }

        // An absent Credit is a MissingNode, which is not an object, so credit is null.
        return MenuReadResult.Read(dishes, parseCreditLeft(root.findFieldIgnoreCase("Credit")))
    }

    /** The credit figure of a response; null when the object is absent or lacks Left or Currency. */
    fun parseCreditLeft(n: JsonNode?): CreditLeft? {
        if (n == null || !n.isObject) return null
        val left = n.findFieldIgnoreCase("Left").decimalOrNull() ?: return null
        val currency = n.findFieldIgnoreCase("Currency").textOrNull()?.takeIf { it.isNotBlank() } ?: return null
        return CreditLeft(left, currency, n.findFieldIgnoreCase("LastCharge").decimalOrNull())
    }

    /** Best-effort read of a no-credit body; an unreadable body or absent field gives null values. */
    fun parseNoCredit(body: String?): MenuReadResult.NoCredit {
        // A null or unparseable body leaves every field null.
        val n = body?.let { runCatching { mapper.readTree(it) }.getOrNull() }
        return MenuReadResult.NoCredit(
            leftRm = n?.findFieldIgnoreCase("Left")?.decimalOrNull(),
            currency = n?.findFieldIgnoreCase("Currency")?.textOrNull(),
            scanPrice = n?.findFieldIgnoreCase("ScanPrice")?.decimalOrNull(),
        )
    }

    /** The credit offer for the top-up screen; currency defaults to MYR, presets keep positive amounts. */
    fun parseCredit(body: String): CreditOffer {
        val n = mapper.readTree(body)
        return CreditOffer(
            left = n.findFieldIgnoreCase("Left").decimalOrNull() ?: BigDecimal.ZERO,
            currency = n.findFieldIgnoreCase("Currency").textOrNull()?.takeIf { it.isNotBlank() } ?: "MYR",
            scanPrice = n.findFieldIgnoreCase("ScanPrice").decimalOrNull(),
            presets = n.findFieldIgnoreCase("TopUpPresets").let { node ->
                if (node.isArray) node.mapNotNull { it.decimalOrNull() }.filter { it.signum() > 0 } else emptyList()
            },
            minimum = n.findFieldIgnoreCase("TopUpMinimum").decimalOrNull(),
        )
    }

    /**
     * The check ignores case, so both http and https links pass.
     */
    fun parseUrl(body: String): String? = runCatching {
        mapper.readTree(body).findFieldIgnoreCase("Url").textOrNull()
    }.getOrNull()
        ?.takeIf { it.startsWith("http", ignoreCase = true) }

    /** Map a top-up link response (status + body) to a TopUpLinkResult. Keys on `Reason`,
     *  with the status codes as a fallback for bodies that drop it. */
    fun topUpOutcome(code: Int, body: String?): TopUpLinkResult {
        val n = body?.let { runCatching { mapper.readTree(it) }.getOrNull() }
        val reason = n?.findFieldIgnoreCase("Reason")?.textOrNull()
        // 2xx is tested first so a success body's Reason is never read. WrongPin is tested before
        // Pin.
        return when {
            code in 200..299 -> body?.let(::parseUrl)?.let { TopUpLinkResult.Link(it) } ?: TopUpLinkResult.Failed
            reason.equals("WrongPin", ignoreCase = true) || code == 401 -> TopUpLinkResult.WrongPin
            reason.equals("Pin", ignoreCase = true) -> TopUpLinkResult.PinMissing
            reason.equals("Amount", ignoreCase = true) ->
                TopUpLinkResult.Amount(n?.findFieldIgnoreCase("TopUpMinimum")?.decimalOrNull())
            // RetryAfterSec is truncated, so 2.7 gives 2.
            reason.equals("TooMany", ignoreCase = true) || code == 429 ->
                TopUpLinkResult.TooMany(n?.findFieldIgnoreCase("RetryAfterSec")?.decimalOrNull()?.toInt())
            else -> TopUpLinkResult.Failed
        }
    }

    /** The `Reason` code of an error body, or null when absent or blank. */
    fun reasonOf(body: String?): String? = body?.let {
        runCatching { mapper.readTree(it).findFieldIgnoreCase("Reason").textOrNull() }.getOrNull()
    }?.takeIf { it.isNotBlank() }

    /** "RM" by default, a known symbol, or the currency's own code + space. */
    fun symbolFor(currency: String?): String =
        when (currency?.trim()?.uppercase().orEmpty()) {
            "", "MYR" -> "RM"
            "SGD" -> "S$"
            "THB" -> "฿"
            else -> "${currency?.trim()?.uppercase()} "
        }

    /**
     * Rounds half up, so 12.345 in SGD gives "S$12.35".
     */
    fun money(amount: BigDecimal, currency: String?): String =
        symbolFor(currency) + amount.setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** Preset amounts for the top-up screen without trailing zeros ("RM50", not "RM50.00"). */
    fun preset(amount: BigDecimal, currency: String?): String {
        // 50.00 becomes 5E+1, printed as "50", and 12.50 becomes "12.5".
        val normalized = amount.stripTrailingZeros()
        return symbolFor(currency) + (if (normalized.scale() < 0) normalized.setScale(0) else normalized).toPlainString()
    }
}
