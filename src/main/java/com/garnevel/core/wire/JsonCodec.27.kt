package com.garnevel.core.wire

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.AddOnItemOption
import com.garnevel.core.model.CostBasis
import com.garnevel.core.model.CouponDailyLimit
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.GiftConditionType
import com.garnevel.core.model.JewelleryLineDetail
import com.garnevel.core.model.JewelleryProductDetail
import com.garnevel.core.model.MakingChargeApproval
import com.garnevel.core.model.MakingChargeMode
import com.garnevel.core.model.ProductAlternateBarcode
import com.garnevel.core.model.ProductSetSlot
import com.garnevel.core.model.ProductVariance
import com.garnevel.core.model.PromotionGiftRule
import com.garnevel.core.model.PromotionRule
import com.garnevel.core.model.PromotionRuleType
import com.garnevel.core.model.QuantityBreakStep
import com.garnevel.core.model.RewardOption
import com.garnevel.core.model.RewardType
import com.garnevel.core.model.SalesChannelPrice
import com.garnevel.core.model.SpendAndGetGiftTier
import com.garnevel.core.model.TieredDiscountStep
import com.garnevel.core.model.TillStockTransferItem
import com.garnevel.core.model.TradeInTender
import com.garnevel.core.model.ValidityPeriod
import com.garnevel.core.model.VarianceOption
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

internal val JSON_EPOCH_DATE: LocalDate = LocalDate.of(1970, 1, 1)
internal val JSON_EPOCH_TIME: OffsetDateTime = OffsetDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC)

/** Day names indexed by `DayOfWeek.value % 7` (Sunday = 0). */
private val DOW_NAMES = arrayOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

internal val TIME_ONLY: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

/** Day-of-week name for JSON, e.g. `Monday`. */
private fun dayOfWeekToJson(week: DayOfWeek): String = DOW_NAMES[week.value % 7]

/**
 * Returns null for JSON null, for numbers outside 0..6 (7 included), for non-integer numbers such
 * as 1.0, and for unrecognised text. Callers drop those days. Text is matched case-insensitively
 * against DayOfWeek names, so "monday" and "MONDAY" both work.
 */
private fun parseDayOfWeek(n: JsonNode): DayOfWeek? = when {
    n.isNull -> null
    // Numeric days use 0 = Sunday .. 6 = Saturday.
    n.isInt || n.isLong -> when (val v = n.asInt()) { 0 -> DayOfWeek.SUNDAY; in 1..6 -> DayOfWeek.of(v); else -> null }
    else -> { val s = n.asText().trim(); DayOfWeek.entries.firstOrNull { it.name.equals(s, true) } }
}

/**
 * Items without a ProductId are dropped. A missing Quantity reads as zero, while a missing
 * ReceivedQuantity stays null.
 */
internal fun JsonNode.tillStockTransferItems(name: String) =
    field(name)?.takeIf { it.isArray }?.mapNotNull {
        it.uuid("ProductId")?.let { p -> TillStockTransferItem(p, it.str("Code"), it.str("Name"),
            it.dec("Quantity") ?: BigDecimal.ZERO, it.dec("ReceivedQuantity")) }
    } ?: emptyList()


/**
 * An absent key and an explicit JSON null are treated the same, so every reader below maps both to
 * its default.
 */
internal fun JsonNode.field(name: String): JsonNode? = get(name)?.takeIf { !it.isNull }

/** "[-][d.]HH:mm:ss[.fff]" -> Duration. */
fun decodeTimeSpan(value: String?): Duration? {
    var s = value?.trim().orEmpty()
    if (s.isEmpty()) return null
    // Only one leading minus is taken as the sign of the whole value.
    val negative = s.startsWith('-')
    s = s.removePrefix("-")
    val parts = s.split(':')
    // Exactly three colon-separated parts are required, so "HH:mm" alone returns null.
    if (parts.size != 3) return null
    var days = 0L
    var hhPart = parts[0]
    val dot = hhPart.indexOf('.')
    // A dot in the first part splits days from hours, so "3.04" is 3 days and 4 hours. A dot in
    // the seconds part is a fraction instead.
    if (dot >= 0) {
        days = hhPart.substring(0, dot).toLongOrNull() ?: return null
        hhPart = hhPart.substring(dot + 1)
    }
    // Hours and minutes are not range-checked, so "25:00:00" reads as 1 day 1 hour. Each part is
    // parsed as a signed long, so "00:-5:00" is accepted.
    val h = hhPart.toLongOrNull() ?: return null
    val m = parts[1].toLongOrNull() ?: return null
    val sec = parts[2].toBigDecimalOrNull() ?: return null
    // Whole and fractional seconds pass through a Double and are truncated to milliseconds.
    // "00:00:01.2345" reads as 1234 ms, and "-1.02:03:04.5" reads as 1 day 2 h 3 min 4.5 s,
    // negated.
    val d = Duration.ofDays(days).plusHours(h).plusMinutes(m).plusMillis((sec.toDouble() * 1000.0).toLong())
    return if (negative) d.negated() else d
}

/** Duration -> "[-][d.]HH:mm:ss". */
fun encodeTimeSpan(d: Duration): String {
    val neg = d.isNegative
    // The parts are taken from the absolute value so that each is non-negative. Otherwise
    // toHoursPart and the other part getters would give negative numbers for a negative duration,
    // and the sign would appear inside the text.
    val a = d.abs()
    val days = a.toDays()
    val h = a.toHoursPart()
    val m = a.toMinutesPart()
    val s = a.toSecondsPart()
    // Fractional seconds are dropped. The day prefix appears only at 24 h or more: 26 h 30 min
    // encodes as "1.02:30:00" and 90 min as "01:30:00".
    val body = if (days > 0) "%d.%02d:%02d:%02d".format(days, h, m, s) else "%02d:%02d:%02d".format(h, m, s)
    return if (neg) "-$body" else body
}

// ----- tolerant node readers and writers -----

internal fun JsonNode.str(name: String): String? = field(name)?.asText()
internal fun JsonNode.dec(name: String): BigDecimal? = field(name)?.decimalValue()
internal fun JsonNode.bool(name: String, default: Boolean = false): Boolean = field(name)?.asBoolean() ?: default
internal fun JsonNode.boolOrNull(name: String): Boolean? = field(name)?.asBoolean()
/**
 * Malformed text throws from UUID.fromString, LocalDate.parse or OffsetDateTime.parse instead of
 * yielding null. Only absent or null fields give null.
 */
internal fun JsonNode.uuid(name: String): UUID? = str(name)?.let(UUID::fromString)
internal fun JsonNode.date(name: String): LocalDate? = str(name)?.let(LocalDate::parse)
internal fun JsonNode.odt(name: String): OffsetDateTime? = str(name)?.let(OffsetDateTime::parse)
/**
 * Only numeric nodes count, so a quoted "5" reads as null. asInt truncates decimals, so 2.9 gives
 * 2.
 */
internal fun JsonNode.intOrNull(name: String): Int? = field(name)?.takeIf { it.isNumber }?.asInt()

/** Parse a JSON guid array -> list; null elements are skipped. */
internal fun JsonNode.guidList(name: String): List<UUID> =
    field(name)?.takeIf { it.isArray }?.mapNotNull {
        // A malformed element throws from UUID.fromString and fails the whole list.
        if (it.isNull) null else UUID.fromString(it.asText())
    } ?: emptyList()

/** Parse a JSON string array -> list; null elements are skipped. */
internal fun JsonNode.strList(name: String): List<String> =
    field(name)?.takeIf { it.isArray }?.mapNotNull {
        if (it.isNull) null else it.asText()
    } ?: emptyList()

/** JSON object -> map of field name to Int; non-numeric values read as 0. */
internal fun JsonNode.intMap(name: String): Map<String, Int> {
    val obj = field(name) ?: return emptyMap()
    if (!obj.isObject) return emptyMap()
    val out = linkedMapOf<String, Int>()
    val it = obj.fieldNames()
    // The LinkedHashMap keeps key order from the JSON object. Non-numeric values read as 0 and are
    // not skipped, so "x": "3" gives x = 0.
    while (it.hasNext()) { val k = it.next(); out[k] = obj[k]?.takeIf { n -> n.isNumber }?.asInt() ?: 0 }
    return out
}
internal fun JsonNode.intList(name: String): List<Int> {
    val a = field(name)?.takeIf { it.isArray } ?: return emptyList()
    // A single non-integral element, such as 1.5, a string or null, throws
    // IllegalArgumentException for the whole list instead of being skipped.
    return a.map { require(it.isIntegralNumber) { "$name must contain only integers" }; it.asInt() }
}
/**
 * Elements are read as ordinal indexes into E's constants. Text names, non-numbers and
 * out-of-range indexes are skipped.
 */
private inline fun <reified E : Enum<E>> JsonNode.enumList(name: String): List<E> {
    val vals = E::class.java.enumConstants
    return field(name)?.takeIf { it.isArray }?.mapNotNull { n ->
        if (n.isNull || !n.isNumber) null else vals.getOrNull(n.asInt())
    } ?: emptyList()
}
internal fun ObjectNode.putEnumArray(name: String, values: List<Enum<*>>) =
    putArray(name).also { a -> values.forEach { a.add(it.name) } }  // enum member name

internal fun JsonNode.periods(name: String): List<ValidityPeriod> =
    field(name)?.takeIf { it.isArray }?.map { p ->
        val days = p["Days"]?.takeIf { it.isArray }?.mapNotNull { d -> parseDayOfWeek(d) } ?: emptyList()
        // Unrecognised day entries are dropped. A malformed time throws from LocalTime.parse.
        ValidityPeriod(days,
            p["TimeStarts"]?.takeIf { !it.isNull }?.asText()?.let(LocalTime::parse),
            p["TimeEnds"]?.takeIf { !it.isNull }?.asText()?.let(LocalTime::parse))
    } ?: emptyList()

/**
 * These writers emit an explicit JSON null for a null value instead of omitting the key.
 */
internal fun ObjectNode.putStr(name: String, v: String?) = if (v == null) putNull(name) else put(name, v)
internal fun ObjectNode.putDec(name: String, v: BigDecimal?) = if (v == null) putNull(name) else put(name, v)
internal fun ObjectNode.putGuid(name: String, v: UUID?) = if (v == null) putNull(name) else put(name, v.toString())
internal fun ObjectNode.putDate(name: String, v: LocalDate?) = if (v == null) putNull(name) else put(name, v.toString())
internal fun ObjectNode.putOdt(name: String, v: OffsetDateTime?) = if (v == null) putNull(name) else put(name, v.toString())
internal fun ObjectNode.putInt(name: String, v: Int?) = if (v == null) putNull(name) else put(name, v)
internal fun ObjectNode.putGuidArray(name: String, v: List<UUID>) = putArray(name).also { a -> v.forEach { a.add(it.toString()) } }
internal fun ObjectNode.putStrArray(name: String, v: List<String>) = putArray(name).also { a -> v.forEach { a.add(it) } }
internal fun ObjectNode.putPeriods(name: String, v: List<ValidityPeriod>) = putArray(name).also { arr ->
    v.forEach { p ->
        val o = arr.addObject()
        // Days are written as names such as "Monday", which parseDayOfWeek reads back.
        val days = o.putArray("Days"); p.days.forEach { days.add(dayOfWeekToJson(it)) }
        // LocalTime.toString drops zero seconds, so 09:30 is written as "09:30" and 09:30:15 as
        // "09:30:15". LocalTime.parse accepts both.
        if (p.timeStarts == null) o.putNull("TimeStarts") else o.put("TimeStarts", p.timeStarts.toString())
        if (p.timeEnds == null) o.putNull("TimeEnds") else o.put("TimeEnds", p.timeEnds.toString())
    }
}

/**
 * A missing Name reads as empty, and a non-numeric MaxCount reads as null.
 */
internal fun JsonNode.dailyLimits(name: String): List<CouponDailyLimit> =
    field(name)?.takeIf { it.isArray }?.map { l ->
        CouponDailyLimit(
            l["Name"]?.takeIf { !it.isNull }?.asText() ?: "",
            l["Days"]?.takeIf { it.isArray }?.mapNotNull { d -> parseDayOfWeek(d) } ?: emptyList(),
            l["TimeStarts"]?.takeIf { !it.isNull }?.asText()?.let(LocalTime::parse),
            l["TimeEnds"]?.takeIf { !it.isNull }?.asText()?.let(LocalTime::parse),
            l["MaxCount"]?.takeIf { it.isNumber }?.asInt())
    } ?: emptyList()
internal fun ObjectNode.putDailyLimits(name: String, v: List<CouponDailyLimit>) = putArray(name).also { arr ->
    v.forEach { l ->
        val o = arr.addObject()
        o.put("Name", l.name)
        val days = o.putArray("Days"); l.days.forEach { days.add(dayOfWeekToJson(it)) }
        if (l.timeStarts == null) o.putNull("TimeStarts") else o.put("TimeStarts", l.timeStarts.toString())
        if (l.timeEnds == null) o.putNull("TimeEnds") else o.put("TimeEnds", l.timeEnds.toString())
        if (l.maxCount == null) o.putNull("MaxCount") else o.put("MaxCount", l.maxCount)
    }
}

/**
 * Matches the member name case-insensitively. A null or unknown token falls back to first instead
 * of failing.
 */
internal fun <T : Enum<T>> enumOrFirst(s: String?, e: List<T>, first: T): T =
    e.firstOrNull { it.name.equals(s, true) } ?: first

/**
 * Missing fields default to EMPTY_UUID for the gift product, quantity 1 and condition
 * MinReceiptAmount. A rule is never dropped.
 */
internal fun JsonNode.giftRules(name: String): List<PromotionGiftRule> =
    field(name)?.takeIf { it.isArray }?.map { g ->
        PromotionGiftRule(
            g.uuid("GiftProductId") ?: EMPTY_UUID, g.str("GiftProductName"),
            g.dec("GiftQuantity") ?: BigDecimal.ONE,
            enumOrFirst(g.str("ConditionType"), GiftConditionType.entries, GiftConditionType.MinReceiptAmount),
            g.uuid("TriggerProductId"), g.str("TriggerCategory"),
            g.dec("MinTriggerQuantity"), g.dec("MinReceiptAmount"), g.intOrNull("MaxGiftPerTicket"),
            g.bool("RequiresServiceCounterCollection"))
    } ?: emptyList()
internal fun ObjectNode.putGiftRules(name: String, v: List<PromotionGiftRule>) = putArray(name).also { arr ->
    v.forEach { g ->
        val o = arr.addObject()
        // The gift product id is always written, even when a missing field on read made it
        // EMPTY_UUID.
        o.put("GiftProductId", g.giftProductId.toString())
        o.putStr("GiftProductName", g.giftProductName)
        o.put("GiftQuantity", g.giftQuantity)
        o.put("ConditionType", g.conditionType.name) // enum member name
        o.putGuid("TriggerProductId", g.triggerProductId)
        o.putStr("TriggerCategory", g.triggerCategory)
        o.putDec("MinTriggerQuantity", g.minTriggerQuantity)
        o.putDec("MinReceiptAmount", g.minReceiptAmount)
        if (g.maxGiftPerTicket == null) o.putNull("MaxGiftPerTicket") else o.put("MaxGiftPerTicket", g.maxGiftPerTicket)
        o.put("RequiresServiceCounterCollection", g.requiresServiceCounterCollection)
    }
}

private fun JsonNode.tieredSteps(name: String): List<TieredDiscountStep> =
    field(name)?.takeIf { it.isArray }?.map { s ->
        TieredDiscountStep(s.dec("MinSpend") ?: BigDecimal.ZERO,
            s.dec("DiscountPercentage"), s.dec("DiscountValue"))
    } ?: emptyList()
private fun ObjectNode.putTieredSteps(name: String, v: List<TieredDiscountStep>) = putArray(name).also { arr ->
    v.forEach { s -> val o = arr.addObject()
        o.put("MinSpend", s.minSpend); o.putDec("DiscountPercentage", s.discountPercentage); o.putDec("DiscountValue", s.discountValue) }
}

private fun JsonNode.quantityBreaks(name: String): List<QuantityBreakStep> =
    field(name)?.takeIf { it.isArray }?.map { s ->
        QuantityBreakStep(
            s.intOrNull("MinQuantity") ?: 0,
            s.intOrNull("MaxQuantity"),
            s.dec("UnitPrice"),
            s.dec("DiscountPercentage"),
            s.dec("DiscountValue"))
    } ?: emptyList()
private fun ObjectNode.putQuantityBreaks(name: String, v: List<QuantityBreakStep>) = putArray(name).also { arr ->
    v.forEach { s -> val o = arr.addObject()
        o.put("MinQuantity", s.minQuantity)
        if (s.maxQuantity == null) o.putNull("MaxQuantity") else o.put("MaxQuantity", s.maxQuantity)
        o.putDec("UnitPrice", s.unitPrice)
        o.putDec("DiscountPercentage", s.discountPercentage)
        o.putDec("DiscountValue", s.discountValue) }
}

/**
 * IsRequired defaults to true when absent. Quantity defaults to 1 and Name to empty.
 */
private fun JsonNode.productSetSlots(name: String): List<ProductSetSlot> =
    field(name)?.takeIf { it.isArray }?.map { s ->
        ProductSetSlot(
            s.str("Name") ?: "",
            s.uuid("ProductId"), s.str("Category"),
            s.dec("Quantity") ?: BigDecimal.ONE,
            s.bool("IsRequired", true))
    } ?: emptyList()
private fun ObjectNode.putProductSetSlots(name: String, v: List<ProductSetSlot>) = putArray(name).also { arr ->
    v.forEach { s -> val o = arr.addObject()
        o.put("Name", s.name); o.putGuid("ProductId", s.productId); o.putStr("Category", s.category)
        o.put("Quantity", s.quantity); o.put("IsRequired", s.isRequired) }
}

private fun JsonNode.spendGiftTiers(name: String): List<SpendAndGetGiftTier> =
    field(name)?.takeIf { it.isArray }?.map { t ->
        SpendAndGetGiftTier(t.dec("MinSpend") ?: BigDecimal.ZERO,
            t.uuid("GiftProductId") ?: EMPTY_UUID, t.str("GiftProductName"), t.dec("GiftQuantity") ?: BigDecimal.ONE)
    } ?: emptyList()
private fun ObjectNode.putSpendGiftTiers(name: String, v: List<SpendAndGetGiftTier>) = putArray(name).also { arr ->
    v.forEach { s -> val o = arr.addObject()
        o.put("MinSpend", s.minSpend); o.put("GiftProductId", s.giftProductId.toString())
        o.putStr("GiftProductName", s.giftProductName); o.put("GiftQuantity", s.giftQuantity) }
}

/**
 * Options whose ProductId is missing or EMPTY_UUID are dropped. Here RewardType defaults to
 * FixedValue, whereas the rule-level RewardType in promotionRules defaults to Free.
 */
private fun JsonNode.rewardOptions(name: String): List<RewardOption> =
    field(name)?.takeIf { it.isArray }?.mapNotNull { r ->
        val productId = r.uuid("ProductId")?.takeIf { id -> id != EMPTY_UUID } ?: return@mapNotNull null
        RewardOption(r.uuid("Id"),
            productId,
            enumOrFirst(r.str("RewardType"), RewardType.entries, RewardType.FixedValue),
            r.dec("Percentage"), r.dec("Value"), r.dec("RankingPrice"),
            r.str("UpsellScript"), r.str("UpsellDisplayReason"), r.intOrNull("UpsellPriority") ?: 0)
    } ?: emptyList()
private fun ObjectNode.putRewardOptions(name: String, v: List<RewardOption>) = putArray(name).also { arr ->
    v.forEach { r -> val o = arr.addObject()
        o.putGuid("Id", r.id); o.put("ProductId", r.productId.toString())
        o.put("RewardType", r.rewardType.name) // enum member name
        o.putDec("Percentage", r.percentage); o.putDec("Value", r.value)
        o.putDec("RankingPrice", r.rankingPrice); o.putStr("UpsellScript", r.upsellScript)
        o.putStr("UpsellDisplayReason", r.upsellDisplayReason); o.put("UpsellPriority", r.upsellPriority) }
}

/**
 * Constructor arguments are positional and must stay in PromotionRule's parameter order. Missing
 * fields default to RuleType BuyXGetY, IsActive true, trigger and reward quantities 1, RewardType
 * Free, NthItemInterval 3, MixAndMatchRequiredCount 3, and zero for the nth-item percentage,
 * bundle price and set price.
 */
internal fun JsonNode.promotionRules(name: String): List<PromotionRule> =
    field(name)?.takeIf { it.isArray }?.map { r ->
        PromotionRule(
            enumOrFirst(r.str("RuleType"), PromotionRuleType.entries, PromotionRuleType.BuyXGetY),
            r.str("Name"), r.bool("IsActive", true),
            r.guidList("TriggerProductIds"), r.strList("TriggerCategories"),
            r.uuid("TriggerProductId"), r.str("TriggerCategory"), r.dec("TriggerQuantity") ?: BigDecimal.ONE,
            r.uuid("RewardProductId"), r.str("RewardCategory"), r.dec("RewardQuantity") ?: BigDecimal.ONE,
            enumOrFirst(r.str("RewardType"), RewardType.entries, RewardType.Free),
            r.dec("RewardPercentage"), r.dec("RewardFixedValue"), r.rewardOptions("RewardOptions"),
            r.guidList("NthItemProductIds"), r.strList("NthItemCategories"),
            r.intOrNull("NthItemInterval") ?: 3, r.dec("NthItemDiscountPercentage") ?: BigDecimal.ZERO,
            r.dec("NthItemDiscountValue"), r.tieredSteps("TieredSteps"),
            r.strList("MixAndMatchCategories"), r.guidList("MixAndMatchProductIds"),
            r.intOrNull("MixAndMatchRequiredCount") ?: 3, r.dec("MixAndMatchBundlePrice") ?: BigDecimal.ZERO,
            r.quantityBreaks("QuantityBreakSteps"), r.uuid("QuantityBreakProductId"), r.str("QuantityBreakCategory"),
            r.productSetSlots("ProductSetSlots"), r.dec("ProductSetPrice") ?: BigDecimal.ZERO,
            r.spendGiftTiers("SpendAndGetGiftTiers"))
    } ?: emptyList()
/**
 * Every field is written, with nullable ones as explicit null. Reward options with an EMPTY_UUID
 * ProductId are written here but dropped by rewardOptions on read.
 */
internal fun ObjectNode.putPromotionRules(name: String, v: List<PromotionRule>) = putArray(name).also { arr ->
    v.forEach { rule ->
        val o = arr.addObject()
        o.put("RuleType", rule.ruleType.name) // enum member name
        o.putStr("Name", rule.name); o.put("IsActive", rule.isActive)
        o.putGuidArray("TriggerProductIds", rule.triggerProductIds); o.putStrArray("TriggerCategories", rule.triggerCategories)
        o.putGuid("TriggerProductId", rule.triggerProductId); o.putStr("TriggerCategory", rule.triggerCategory)
        o.put("TriggerQuantity", rule.triggerQuantity)
        o.putGuid("RewardProductId", rule.rewardProductId); o.putStr("RewardCategory", rule.rewardCategory)
        o.put("RewardQuantity", rule.rewardQuantity); o.put("RewardType", rule.rewardType.name)
        o.putDec("RewardPercentage", rule.rewardPercentage); o.putDec("RewardFixedValue", rule.rewardFixedValue)
        o.putRewardOptions("RewardOptions", rule.rewardOptions)
        o.putGuidArray("NthItemProductIds", rule.nthItemProductIds); o.putStrArray("NthItemCategories", rule.nthItemCategories)
        o.put("NthItemInterval", rule.nthItemInterval); o.put("NthItemDiscountPercentage", rule.nthItemDiscountPercentage)
        o.putDec("NthItemDiscountValue", rule.nthItemDiscountValue)
        o.putTieredSteps("TieredSteps", rule.tieredSteps)
        o.putStrArray("MixAndMatchCategories", rule.mixAndMatchCategories); o.putGuidArray("MixAndMatchProductIds", rule.mixAndMatchProductIds)
        o.put("MixAndMatchRequiredCount", rule.mixAndMatchRequiredCount); o.put("MixAndMatchBundlePrice", rule.mixAndMatchBundlePrice)
        o.putQuantityBreaks("QuantityBreakSteps", rule.quantityBreakSteps)
        o.putGuid("QuantityBreakProductId", rule.quantityBreakProductId); o.putStr("QuantityBreakCategory", rule.quantityBreakCategory)
        o.putProductSetSlots("ProductSetSlots", rule.productSetSlots); o.put("ProductSetPrice", rule.productSetPrice)
        o.putSpendGiftTiers("SpendAndGetGiftTiers", rule.spendAndGetGiftTiers)
    }
}

internal fun ObjectNode.putProductVariances(name: String, v: List<ProductVariance>) = putArray(name).also { arr ->
    v.forEach { pv ->
        val o = arr.addObject()
        o.put("ProductVarianceId", pv.productVarianceId.toString()); o.put("IsDiscontinued", pv.isDiscontinued)
        o.put("ProductId", pv.productId.toString())
        val os = o.putArray("Options")
        pv.options.forEach { opt -> os.addObject().apply { put("VarianceId", opt.varianceId.toString()); put("Option", opt.option) } }
        o.putStr("Code", pv.code); o.putStr("Note", pv.note)
        // Nullable decimals are written as explicit JSON null, not omitted.
        o.putDec("Buying", pv.buying)
        o.putDec("Selling", pv.selling)
        o.putSalesChannelPrices("ChannelPrices", pv.channelPrices)
    }
}
/**
 * Missing ids read as EMPTY_UUID and missing option text as empty, so no variance or option is
 * ever dropped.
 */
internal fun JsonNode.productVariances(name: String): List<ProductVariance> =
    field(name)?.takeIf { it.isArray }?.map { pv ->
        ProductVariance(
            pv.uuid("ProductVarianceId") ?: EMPTY_UUID, pv.bool("IsDiscontinued"),
            pv.uuid("ProductId") ?: EMPTY_UUID,
            pv.field("Options")?.takeIf { it.isArray }?.map { o ->
                VarianceOption(o.uuid("VarianceId") ?: EMPTY_UUID, o.str("Option") ?: "")
            } ?: emptyList(),
            pv.str("Code"), pv.str("Note"), pv.dec("Buying"), pv.dec("Selling"),
            pv.salesChannelPrices("ChannelPrices"))
    } ?: emptyList()

// ---------- Alternate barcodes ----------

internal fun ObjectNode.putAlternateBarcodes(name: String, v: List<ProductAlternateBarcode>) =
    putArray(name).also { arr ->
        v.forEach { b ->
            val o = arr.addObject()
            o.put("ProductAlternateBarcodeId", b.productAlternateBarcodeId.toString())
            o.put("Barcode", b.barcode); o.put("Source", b.source)
            o.putGuid("RetailerConnectionId", b.retailerConnectionId)
            o.putGuid("VendorProductId", b.vendorProductId)
            o.putStr("VendorName", b.vendorName)
            // RegisteredAt is written as OffsetDateTime text and read back through
            // OffsetDateTime.parse. A null value becomes explicit JSON null.
            o.putStr("RegisteredAt", b.registeredAt?.toString())
        }
    }

/** Tolerant reader: rows with a blank barcode are skipped. */
internal fun JsonNode.alternateBarcodes(name: String): List<ProductAlternateBarcode> =
    field(name)?.takeIf { it.isArray }?.mapNotNull { b ->
        val barcode = b.str("Barcode")?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        // The trimmed barcode is what gets stored. A missing Source becomes "ConsignmentVendor".
        ProductAlternateBarcode(
            b.uuid("ProductAlternateBarcodeId") ?: EMPTY_UUID,
            barcode,
            b.str("Source") ?: "ConsignmentVendor",
            b.uuid("RetailerConnectionId"), b.uuid("VendorProductId"),
            b.str("VendorName"), b.odt("RegisteredAt"))
    } ?: emptyList()

// ---------- Product variations: AddOn per-item options ----------

internal fun ObjectNode.putAddOnItemOptions(name: String, v: List<AddOnItemOption>) = putArray(name).also { arr ->
    v.forEach { a ->
        val o = arr.addObject()
        o.put("AddOnId", a.addOnId.toString())
        // Nullable values are written as explicit null, never omitted.
        o.putDec("MinAllowed", a.minAllowed); o.putDec("MaxAllowed", a.maxAllowed)
        // On read, a missing PriceFactor becomes 1 and a missing PriceAdjustment becomes 0, so a
        // null written here does not come back as null.
        o.putDec("PriceFactor", a.priceFactor); o.putDec("PriceAdjustment", a.priceAdjustment)
        o.putStr("Description", a.description); o.putStr("Group", a.group)
        // "Included" omitted when false.
        if (a.included) o.put("Included", true)
        o.putSalesChannelPrices("ChannelPrices", a.channelPrices)
    }
}

internal fun ObjectNode.putSalesChannelPrices(name: String, v: List<SalesChannelPrice>) =
    putArray(name).also { arr ->
        v.forEach { p ->
            val o = arr.addObject()
            o.put("SalesChannelId", p.salesChannelId.toString()); o.put("Name", p.name)
            o.put("Code", p.code); o.put("IsActive", p.isActive)
            o.put("IsChannelDiscontinued", p.isChannelDiscontinued)
            o.putDec("Buying", p.buying); o.putDec("Selling", p.selling)
        }
    }

/**
 * IsActive defaults to true when absent and IsChannelDiscontinued to false. A missing Name or Code
 * reads as empty.
 */
internal fun JsonNode.salesChannelPrices(name: String): List<SalesChannelPrice> =
    field(name)?.takeIf { it.isArray }?.map { p ->
        SalesChannelPrice(
            p.uuid("SalesChannelId") ?: EMPTY_UUID, p.str("Name") ?: "", p.str("Code") ?: "",
            p.bool("IsActive", true), p.bool("IsChannelDiscontinued"),
            p.dec("Buying"), p.dec("Selling"))
    } ?: emptyList()

// ---------- Product variations: AddOn per-item options ----------

internal fun JsonNode.addOnItemOptions(name: String): List<AddOnItemOption> =
    field(name)?.takeIf { it.isArray }?.map { a ->
        AddOnItemOption(
            a.uuid("AddOnId") ?: EMPTY_UUID, a.dec("MinAllowed"), a.dec("MaxAllowed"),
            a.dec("PriceFactor") ?: BigDecimal.ONE, a.dec("PriceAdjustment") ?: BigDecimal.ZERO,
            a.str("Description"), a.salesChannelPrices("ChannelPrices"), a.str("Group"),
            a.bool("Included"))
    } ?: emptyList()

internal fun ObjectNode.putJewellery(name: String, j: JewelleryLineDetail?) {
    // A null detail is written as explicit JSON null, not omitted.
    if (j == null) { putNull(name); return }
    putObject(name).also { o ->
        o.put("PurityCode", j.purityCode)
        if (j.purityFactor == null) o.putNull("PurityFactor") else o.put("PurityFactor", j.purityFactor)
        o.put("GrossWeightGrams", j.grossWeightGrams)
        o.put("MetalWeightGrams", j.metalWeightGrams)
        o.put("StoneWeightGrams", j.stoneWeightGrams)
        o.put("MetalRatePerGram", j.metalRatePerGram)
        o.put("MetalBuyRatePerGram", j.metalBuyRatePerGram)
        o.put("MetalValue", j.metalValue)
        o.put("MakingCharge", j.makingCharge)
        // Written as the member name. It is read back with MakingChargeMode.valueOf, which is
        // case-sensitive and throws IllegalArgumentException on an unknown name.
        o.put("MakingChargeMode", j.makingChargeMode.name)
        o.put("MakingChargeRatePerGram", j.makingChargeRatePerGram)
        if (j.goldRateId == null) o.putNull("GoldRateId") else o.put("GoldRateId", j.goldRateId.toString())
        if (j.certificateNo == null) o.putNull("CertificateNo") else o.put("CertificateNo", j.certificateNo)
        if (j.tagCode == null) o.putNull("TagCode") else o.put("TagCode", j.tagCode)
        o.put("IsStudded", j.isStudded)
        // Optional measurement-correction fields; omitted when null.
        j.measurementBasis?.let { o.put("MeasurementBasis", it) }
        j.tagGrossWeightGrams?.let { o.put("TagGrossWeightGrams", it) }
        j.tagStoneWeightGrams?.let { o.put("TagStoneWeightGrams", it) }
        j.correctionReason?.let { o.put("CorrectionReason", it) }
        j.correctionApproverId?.let { o.put("CorrectionApproverId", it.toString()) }
        // Optional making-charge approval snapshot.
        j.makingChargeApproval?.let { o.putApproval("MakingChargeApproval", it) }
        j.makingChargeMinimumPerGram?.let { o.put("MakingChargeMinimumPerGram", it) }
        j.makingChargePolicyVersion?.let { o.put("MakingChargePolicyVersion", it) }
        // CostBasis fields are written as stored. readJewellery also accepts a numeric Uom or
        // Source and maps it to a name through enumText.
        j.costBasis?.let { c -> o.putObject("CostBasis").also {
            it.put("Uom", c.uom); it.put("UnitCost", c.unitCost)
            it.put("Grams", c.grams); it.put("LineCost", c.lineCost)
            it.put("Source", c.source) } }
        // Optional rate quotation stamp.
        j.rateVersion?.let { o.put("RateVersion", it) }
        j.rateSource?.let { o.put("RateSource", it) }
        j.rateQuotedAt?.let { o.put("RateQuotedAt", it.toString()) }
        j.rateValidUntil?.let { o.put("RateValidUntil", it.toString()) }
        j.quotedUnit?.let { o.put("QuotedUnit", it) }
        j.enteredWeightValue?.let { o.put("EnteredWeightValue", it) }
        j.enteredWeightUnit?.let { o.put("EnteredWeightUnit", it) }
        j.gramsPerBaht?.let { o.put("GramsPerBaht", it) }
        j.rateOverrideApproval?.let { o.putApproval("RateOverrideApproval", it) }
        j.pieceId?.let { o.put("PieceId", it.toString()) }
    }
}

internal fun ObjectNode.putTradeIn(name: String, t: TradeInTender) {
    putObject(name).also { o ->
        o.put("AllocationId", t.allocationId.toString())
        o.put("GoldBuyBackId", t.goldBuyBackId.toString())
        o.put("Value", t.value)
        o.put("Applied", t.applied)
        o.put("Payout", t.payout)
        if (t.payoutMethod == null) o.putNull("PayoutMethod") else o.put("PayoutMethod", t.payoutMethod)
        if (t.payoutReference == null) o.putNull("PayoutReference") else o.put("PayoutReference", t.payoutReference)
        o.put("Retained", t.retained)
        o.put("PayoutCashAmount", t.payoutCashAmount)
        o.put("PayoutBankAmount", t.payoutBankAmount)
    }
}

internal fun readTradeIn(node: JsonNode?): TradeInTender? {
    if (node == null || node.isNull) return null
    // The whole tender reads as null when AllocationId or GoldBuyBackId is missing. Missing
    // amounts read as zero.
    return TradeInTender(
        allocationId = node.uuid("AllocationId") ?: return null,
        goldBuyBackId = node.uuid("GoldBuyBackId") ?: return null,
        value = node.dec("Value") ?: BigDecimal.ZERO,
        applied = node.dec("Applied") ?: BigDecimal.ZERO,
        payout = node.dec("Payout") ?: BigDecimal.ZERO,
        payoutMethod = node.str("PayoutMethod"),
        payoutReference = node.str("PayoutReference"),
        retained = node.dec("Retained") ?: BigDecimal.ZERO,
        payoutCashAmount = node.dec("PayoutCashAmount") ?: BigDecimal.ZERO,
        payoutBankAmount = node.dec("PayoutBankAmount") ?: BigDecimal.ZERO)
}

// Approval snapshot codec; nullable fields inside the snapshot are written as explicit null.
private fun ObjectNode.putApproval(name: String, a: MakingChargeApproval) {
    val o = putObject(name)
    o.put("ApprovalId", a.approvalId.toString())
    if (a.approverUserId == null) o.putNull("ApproverUserId") else o.put("ApproverUserId", a.approverUserId.toString())
    o.put("ApproverName", a.approverName)
    o.put("ApproverRole", a.approverRole)
    o.put("ReasonCode", a.reasonCode)
    if (a.reasonText == null) o.putNull("ReasonText") else o.put("ReasonText", a.reasonText)
    o.put("PolicyVersion", a.policyVersion)
    o.put("MinimumPerGram", a.minimumPerGram)
    o.put("OriginalMode", a.originalMode)
    o.put("OriginalRatePerGram", a.originalRatePerGram)
    o.put("OriginalTotal", a.originalTotal)
    o.put("ApprovedMode", a.approvedMode)
    o.put("ApprovedRatePerGram", a.approvedRatePerGram)
    o.put("ApprovedTotal", a.approvedTotal)
    o.put("ApprovedAt", a.approvedAt.toString())
    if (a.terminalId == null) o.putNull("TerminalId") else o.put("TerminalId", a.terminalId.toString())
}

private fun readApproval(node: JsonNode?): MakingChargeApproval? {
    if (node == null || node.isNull) return null
    // Returns null when ApprovalId or ApprovedAt is missing, even if other fields are present.
    // Modes are kept as strings defaulting to the PerGram name, and they are not checked against
    // MakingChargeMode.
    return MakingChargeApproval(
        approvalId = node.uuid("ApprovalId") ?: return null,
        approverUserId = node.uuid("ApproverUserId"),
        approverName = node.str("ApproverName") ?: "",
        approverRole = node.str("ApproverRole") ?: "",
        reasonCode = node.str("ReasonCode") ?: "",
        reasonText = node.str("ReasonText"),
        policyVersion = node.intOrNull("PolicyVersion") ?: 0,
        minimumPerGram = node.dec("MinimumPerGram") ?: BigDecimal.ZERO,
        originalMode = node.str("OriginalMode") ?: MakingChargeMode.PerGram.name,
        originalRatePerGram = node.dec("OriginalRatePerGram") ?: BigDecimal.ZERO,
        originalTotal = node.dec("OriginalTotal") ?: BigDecimal.ZERO,
        approvedMode = node.str("ApprovedMode") ?: MakingChargeMode.PerGram.name,
        approvedRatePerGram = node.dec("ApprovedRatePerGram") ?: BigDecimal.ZERO,
        approvedTotal = node.dec("ApprovedTotal") ?: BigDecimal.ZERO,
        approvedAt = node.odt("ApprovedAt") ?: return null,
        terminalId = node.uuid("TerminalId"))
}

/** Read an enum-ish field that may arrive as the enum member name or as a numeric
 *  index into [names], and return the name token. An out-of-range index returns null. */
internal fun JsonNode.enumText(name: String, names: List<String>): String? {
    // A number is taken as an index into names, e.g. MeasurementBasis 1 gives "Weighed"; an
    // out-of-range index gives null. Text is returned without a check against names, so an unknown
    // token passes through unchanged.
    val n = field(name) ?: return null
    return if (n.isNumber) names.getOrNull(n.asInt()) else n.asText()
}

internal fun readJewellery(node: JsonNode?): JewelleryLineDetail? {
    if (node == null || node.isNull) return null
    // Line amounts and weights default to zero when missing. Optional blocks that putJewellery
    // omitted read back as null through field.
    return JewelleryLineDetail(
        purityCode = node.str("PurityCode") ?: "",
        purityFactor = node.dec("PurityFactor"),
        grossWeightGrams = node.dec("GrossWeightGrams") ?: BigDecimal.ZERO,
        metalWeightGrams = node.dec("MetalWeightGrams") ?: BigDecimal.ZERO,
        stoneWeightGrams = node.dec("StoneWeightGrams") ?: BigDecimal.ZERO,
        metalRatePerGram = node.dec("MetalRatePerGram") ?: BigDecimal.ZERO,
        metalBuyRatePerGram = node.dec("MetalBuyRatePerGram") ?: BigDecimal.ZERO,
        metalValue = node.dec("MetalValue") ?: BigDecimal.ZERO,
        makingCharge = node.dec("MakingCharge") ?: BigDecimal.ZERO,
        makingChargeMode = node.str("MakingChargeMode")?.let(MakingChargeMode::valueOf) ?: MakingChargeMode.PerGram,
        makingChargeRatePerGram = node.dec("MakingChargeRatePerGram") ?: BigDecimal.ZERO,
        goldRateId = node.uuid("GoldRateId"),
        certificateNo = node.str("CertificateNo"),
        tagCode = node.str("TagCode"),
        isStudded = node.get("IsStudded")?.asBoolean() ?: false,
        // Accepts the enum member name or a numeric index (enumText).
        measurementBasis = node.enumText("MeasurementBasis",
            listOf("Tagged", "Weighed", "Corrected", "Unknown")),
        tagGrossWeightGrams = node.dec("TagGrossWeightGrams"),
        tagStoneWeightGrams = node.dec("TagStoneWeightGrams"),
        correctionReason = node.str("CorrectionReason"),
        correctionApproverId = node.uuid("CorrectionApproverId"),
        makingChargeApproval = readApproval(node.field("MakingChargeApproval")),
        makingChargeMinimumPerGram = node.dec("MakingChargeMinimumPerGram"),
        makingChargePolicyVersion = node.intOrNull("MakingChargePolicyVersion"),
        costBasis = node.field("CostBasis")?.let { c -> CostBasis(
            uom = c.enumText("Uom", listOf("PerGram", "PerPiece")) ?: "PerPiece",
            unitCost = c.dec("UnitCost") ?: BigDecimal.ZERO,
            grams = c.dec("Grams") ?: BigDecimal.ZERO,
            lineCost = c.dec("LineCost") ?: BigDecimal.ZERO,
            source = c.enumText("Source", listOf("Product", "BuyRate", "Piece")) ?: "Product") },
        rateVersion = node.intOrNull("RateVersion"),
        rateSource = node.str("RateSource"),
        rateQuotedAt = node.odt("RateQuotedAt"),
        rateValidUntil = node.odt("RateValidUntil"),
        quotedUnit = node.enumText("QuotedUnit",
            listOf("Gram", "BahtOrnament", "BahtBullion")),
        enteredWeightValue = node.dec("EnteredWeightValue"),
        enteredWeightUnit = node.enumText("EnteredWeightUnit",
            listOf("Gram", "Baht", "Salueng")),
        gramsPerBaht = node.dec("GramsPerBaht"),
        rateOverrideApproval = readApproval(node.field("RateOverrideApproval")),
        pieceId = node.uuid("PieceId"))
}

// ---------------- Jewellery product master ----------------

/** null when the node is absent or JSON null; a missing PurityCode reads as empty. */
internal fun readJewelleryProduct(node: JsonNode?): JewelleryProductDetail? {
    if (node == null || node.isNull) return null
    // Weights, MakingCharge and MakingChargePerGram stay null when absent. Only PurityCode,
    // IsStudded and MakingChargeMode get defaults.
    return JewelleryProductDetail(
        purityCode = node.str("PurityCode") ?: "",
        purityFactor = node.dec("PurityFactor"),
        grossWeightGrams = node.dec("GrossWeightGrams"),
        metalWeightGrams = node.dec("MetalWeightGrams"),
        stoneWeightGrams = node.dec("StoneWeightGrams"),
        stoneDetail = node.str("StoneDetail"),
        certificateNo = node.str("CertificateNo"),
        isStudded = node.get("IsStudded")?.asBoolean() ?: false,
        makingChargeMode = node.str("MakingChargeMode")?.let(MakingChargeMode::valueOf) ?: MakingChargeMode.PerGram,
        makingCharge = node.dec("MakingCharge"),
        makingChargePerGram = node.dec("MakingChargePerGram"),
        tagCode = node.str("TagCode"))
}

/** Writes the jewellery block, or explicit null when there is none. */
internal fun ObjectNode.putJewelleryProduct(name: String, j: JewelleryProductDetail?) {
    if (j == null) { putNull(name); return }
    // Unlike the optional fields in putJewellery, every field here is written, with nullable ones
    // as explicit null.
    val o = putObject(name)
    o.put("PurityCode", j.purityCode)
    if (j.purityFactor == null) o.putNull("PurityFactor") else o.put("PurityFactor", j.purityFactor)
    if (j.grossWeightGrams == null) o.putNull("GrossWeightGrams") else o.put("GrossWeightGrams", j.grossWeightGrams)
    if (j.metalWeightGrams == null) o.putNull("MetalWeightGrams") else o.put("MetalWeightGrams", j.metalWeightGrams)
    if (j.stoneWeightGrams == null) o.putNull("StoneWeightGrams") else o.put("StoneWeightGrams", j.stoneWeightGrams)
    if (j.stoneDetail == null) o.putNull("StoneDetail") else o.put("StoneDetail", j.stoneDetail)
    if (j.certificateNo == null) o.putNull("CertificateNo") else o.put("CertificateNo", j.certificateNo)
    o.put("IsStudded", j.isStudded)
    o.put("MakingChargeMode", j.makingChargeMode.name)
    if (j.makingCharge == null) o.putNull("MakingCharge") else o.put("MakingCharge", j.makingCharge)
    if (j.makingChargePerGram == null) o.putNull("MakingChargePerGram") else o.put("MakingChargePerGram", j.makingChargePerGram)
    if (j.tagCode == null) o.putNull("TagCode") else o.put("TagCode", j.tagCode)
}
