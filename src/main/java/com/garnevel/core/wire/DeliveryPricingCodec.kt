/*
 * Converts delivery data between PascalCase JSON trees and the delivery domain types, in both
 * directions: store pricing snapshots, quote requests and quotes, looked-up members and bookings.
 * Each public decode parses text into a tree with the shared mapper and unwraps an optional
 * envelope object. It then hands nodes to private per-type readers built on the helpers at the
 * bottom, which turn absent, null or mistyped values into defaults or nulls. Each encode builds an
 * ObjectNode with the key names the readers look for and writes explicit JSON nulls for empty
 * optional values, so an encoded snapshot or booking reads back through the matching reader.
 */
package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.MissingNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.CounterDeliveryChannel
import com.garnevel.core.model.DeliveryAddressSource
import com.garnevel.core.model.DeliveryBlock
import com.garnevel.core.model.DeliveryBooking
import com.garnevel.core.model.DeliveryChannel
import com.garnevel.core.model.DeliveryMember
import com.garnevel.core.model.DeliveryPricing
import com.garnevel.core.model.DeliveryPricingSnapshot
import com.garnevel.core.model.DeliveryPromoLine
import com.garnevel.core.model.DeliveryPromotion
import com.garnevel.core.model.DeliveryPromotionKind
import com.garnevel.core.model.DeliveryQuote
import com.garnevel.core.model.DeliveryQuoteRequest
import com.garnevel.core.model.DeliverySavedAddress
import com.garnevel.core.model.DeliverySurcharge
import com.garnevel.core.model.DeliverySurchargeKind
import com.garnevel.core.model.DeliverySurchargeLine
import com.garnevel.core.model.DeliveryZone
import com.garnevel.core.model.DeliveryZoneKind
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.GeoPoint
import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.util.UUID

/**
 * Jackson mapping between the PascalCase delivery JSON and the domain types.
 *
 * Decoding is forgiving: field names match case-insensitively, and a missing or
 * odd field falls back to a default instead of failing.
 */
object DeliveryPricingCodec {

    /**
     * Read through a getter on each access rather than stored, so every call here uses whatever
     * JsonCodec.mapper returns at that moment.
     */
    private val mapper: ObjectMapper get() = JsonCodec.mapper

    // ── pricing snapshot ──────────────────────────────────────────────────────

    fun decodeSnapshot(json: String, syncedAtMillis: Long = 0L): DeliveryPricingSnapshot {
        // Accepts either a bare snapshot object or one wrapped under an "Item" key; when "Item" is
        // absent or not an object, the root itself is read. readTree throws on malformed text, and
        // this method does not catch it.
        val n = mapper.readTree(json).let { it.childIgnoreCase("Item").let { c -> if (c.isObject) c else it } }
        // A zone that throws while being read is dropped on its own rather than failing the whole
        // snapshot. A DeliveryFeeProductId equal to EMPTY_UUID is treated as absent. A stored
        // SyncedAtMillis wins only when it is a JSON number; otherwise the caller's argument is
        // used, so a text "123" falls back to the parameter.
        return DeliveryPricingSnapshot(
            storeId = n.childIgnoreCase("StoreId").uuid() ?: EMPTY_UUID,
            country = n.childIgnoreCase("Country").text(),
            currencySymbol = n.childIgnoreCase("CurrencySymbol").text() ?: "",
            onlineEnabled = n.childIgnoreCase("OnlineEnabled").asBoolean(false),
            pricing = n.childIgnoreCase("Pricing").takeIf { it.isObject }?.let { pricing(it) } ?: DeliveryPricing(),
            zones = n.childIgnoreCase("Zones").mapNotNull { runCatching { zone(it) }.getOrNull() },
            shopLocation = geo(n.childIgnoreCase("ShopLocation")),
            deliveryFeeProductId = n.childIgnoreCase("DeliveryFeeProductId").uuid()?.takeIf { it != EMPTY_UUID },
            deliveryFeeProductCode = n.childIgnoreCase("DeliveryFeeProductCode").text() ?: "DELIVERY-FEE",
            changedTimestamp = n.childIgnoreCase("ChangedTimestamp").text(),
            syncedAtMillis = n.childIgnoreCase("SyncedAtMillis").takeIf { it.isNumber }?.asLong() ?: syncedAtMillis,
        )
    }

    /** Encodes a snapshot in the shape [decodeSnapshot] reads back. */
    fun encodeSnapshot(s: DeliveryPricingSnapshot): String {
        // Every key is written even when empty, with JSON null for absent optionals, so a decoded
        // copy sees the same fields; StoreId goes out as its string form, which uuid() parses
        // back.
        val o = mapper.createObjectNode()
        o.put("StoreId", s.storeId.toString())
        o.putOrNull("Country", s.country)
        o.put("CurrencySymbol", s.currencySymbol)
        o.put("OnlineEnabled", s.onlineEnabled)
        o.set<JsonNode>("Pricing", pricingNode(s.pricing))
        val za = o.putArray("Zones"); s.zones.forEach { za.add(zoneNode(it)) }
        // ShopLocation goes out as a Latitude/Longitude object or as null, matching what geo()
        // accepts.
        if (s.shopLocation != null) o.set<JsonNode>("ShopLocation", geoNode(s.shopLocation)) else o.putNull("ShopLocation")
        o.putOrNull("DeliveryFeeProductId", s.deliveryFeeProductId?.toString())
        o.put("DeliveryFeeProductCode", s.deliveryFeeProductCode)
        o.putOrNull("ChangedTimestamp", s.changedTimestamp)
        o.put("SyncedAtMillis", s.syncedAtMillis)
        return mapper.writeValueAsString(o)
    }

    /**
     * Each missing or wrongly typed field takes its value from a freshly built default
     * DeliveryPricing, so the defaults live in that class rather than here. MinimumOrder differs
     * from the rest: only a missing key gets the default, while an explicit null or non-numeric
     * value yields null, so {"MinimumOrder": null} clears the minimum. SurchargeCap has no default
     * and stays null when absent, and an unparseable ConfiguredAt also becomes null.
     */
    private fun pricing(n: JsonNode): DeliveryPricing = DeliveryPricing(
        phoneEnabled = boolOr(n.childIgnoreCase("PhoneEnabled"), DeliveryPricing().phoneEnabled),
        chatEnabled = boolOr(n.childIgnoreCase("ChatEnabled"), DeliveryPricing().chatEnabled),
        mode = enumOr(n.childIgnoreCase("Mode"), DeliveryPricing().mode),
        baseFee = dec(n.childIgnoreCase("BaseFee")) ?: DeliveryPricing().baseFee,
        baseKm = intOr(n.childIgnoreCase("BaseKm"), DeliveryPricing().baseKm),
        perKmFee = dec(n.childIgnoreCase("PerKmFee")) ?: DeliveryPricing().perKmFee,
        maxKm = intOr(n.childIgnoreCase("MaxKm"), DeliveryPricing().maxKm),
        minimumOrder = n.childIgnoreCase("MinimumOrder").let { if (it.isMissingNode) DeliveryPricing().minimumOrder else dec(it) },
        roundingStep = dec(n.childIgnoreCase("RoundingStep")) ?: DeliveryPricing().roundingStep,
        roadFactor = dec(n.childIgnoreCase("RoadFactor")) ?: DeliveryPricing().roadFactor,
        stacking = enumOr(n.childIgnoreCase("Stacking"), DeliveryPricing().stacking),
        promotions = n.childIgnoreCase("Promotions").mapNotNull { runCatching { promotion(it) }.getOrNull() },
        surcharges = n.childIgnoreCase("Surcharges").mapNotNull { runCatching { surcharge(it) }.getOrNull() },
        surchargeCap = dec(n.childIgnoreCase("SurchargeCap")),
        configuredAt = n.childIgnoreCase("ConfiguredAt").text()?.let { runCatching { OffsetDateTime.parse(it) }.getOrNull() },
    )

    /**
     * Writes keys under the names pricing() reads; enums go out by name, not ordinal, and nullable
     * amounts go through putDec so they appear as JSON null.
     */
    private fun pricingNode(p: DeliveryPricing): ObjectNode = mapper.createObjectNode().apply {
        put("PhoneEnabled", p.phoneEnabled); put("ChatEnabled", p.chatEnabled); put("Mode", p.mode.name)
        put("BaseFee", p.baseFee); put("BaseKm", p.baseKm); put("PerKmFee", p.perKmFee); put("MaxKm", p.maxKm)
        putDec("MinimumOrder", p.minimumOrder); put("RoundingStep", p.roundingStep); put("RoadFactor", p.roadFactor)
        put("Stacking", p.stacking.name)
        putArray("Promotions").also { a -> p.promotions.forEach { a.add(promotionNode(it)) } }
        putArray("Surcharges").also { a -> p.surcharges.forEach { a.add(surchargeNode(it)) } }
        putDec("SurchargeCap", p.surchargeCap)
        putOrNull("ConfiguredAt", p.configuredAt?.toString())
    }

    /**
     * A missing or malformed DeliveryPromotionId gets a random UUID, so decoding the same JSON
     * twice yields promotions with different ids. Kind defaults to FreeAbove and IsActive to true.
     * Unknown channels and days are dropped from their lists. EndsOn keeps only its first ten
     * characters before parsing, so a date-time string still yields its date part, and anything
     * unparseable becomes null.
     */
    private fun promotion(n: JsonNode): DeliveryPromotion = DeliveryPromotion(
        deliveryPromotionId = n.childIgnoreCase("DeliveryPromotionId").uuid() ?: UUID.randomUUID(),
        name = n.childIgnoreCase("Name").text() ?: "",
        kind = enumOr(n.childIgnoreCase("Kind"), DeliveryPromotionKind.FreeAbove),
        isActive = boolOr(n.childIgnoreCase("IsActive"), true),
        threshold = dec(n.childIgnoreCase("Threshold")),
        amount = dec(n.childIgnoreCase("Amount")),
        percent = dec(n.childIgnoreCase("Percent")),
        code = n.childIgnoreCase("Code").text(),
        channels = n.childIgnoreCase("Channels").mapNotNull { enumOrNull<DeliveryChannel>(it) },
        days = n.childIgnoreCase("Days").mapNotNull { dayOfWeek(it) },
        startTime = time(n.childIgnoreCase("StartTime")),
        endTime = time(n.childIgnoreCase("EndTime")),
        endsOn = n.childIgnoreCase("EndsOn").text()?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() },
    )

    /**
     * Days are written as capitalised names and times with seconds, both forms that promotion()
     * reads back through dayOfWeek() and time().
     */
    private fun promotionNode(p: DeliveryPromotion): ObjectNode = mapper.createObjectNode().apply {
        put("DeliveryPromotionId", p.deliveryPromotionId.toString()); put("Name", p.name); put("Kind", p.kind.name)
        put("IsActive", p.isActive); putDec("Threshold", p.threshold); putDec("Amount", p.amount); putDec("Percent", p.percent)
        putOrNull("Code", p.code)
        putArray("Channels").also { a -> p.channels.forEach { a.add(it.name) } }
        putArray("Days").also { a -> p.days.forEach { a.add(dayName(it)) } }
        putOrNull("StartTime", p.startTime?.toString()?.let(::withSeconds))
        putOrNull("EndTime", p.endTime?.toString()?.let(::withSeconds))
        putOrNull("EndsOn", p.endsOn?.toString())
    }

    /**
     * Uses the same fallbacks as promotion(): a random id when missing, Peak kind and active by
     * default. An absent Amount becomes zero rather than null.
     */
    private fun surcharge(n: JsonNode): DeliverySurcharge = DeliverySurcharge(
        deliverySurchargeId = n.childIgnoreCase("DeliverySurchargeId").uuid() ?: UUID.randomUUID(),
        name = n.childIgnoreCase("Name").text() ?: "",
        kind = enumOr(n.childIgnoreCase("Kind"), DeliverySurchargeKind.Peak),
        isActive = boolOr(n.childIgnoreCase("IsActive"), true),
        amount = dec(n.childIgnoreCase("Amount")) ?: BigDecimal.ZERO,
        days = n.childIgnoreCase("Days").mapNotNull { dayOfWeek(it) },
        startTime = time(n.childIgnoreCase("StartTime")),
        endTime = time(n.childIgnoreCase("EndTime")),
    )

    /**
     * Mirrors surcharge(); Amount is written as a plain number because the reader always fills it.
     */
    private fun surchargeNode(x: DeliverySurcharge): ObjectNode = mapper.createObjectNode().apply {
        put("DeliverySurchargeId", x.deliverySurchargeId.toString()); put("Name", x.name); put("Kind", x.kind.name)
        put("IsActive", x.isActive); put("Amount", x.amount)
        putArray("Days").also { a -> x.days.forEach { a.add(dayName(it)) } }
        putOrNull("StartTime", x.startTime?.toString()?.let(::withSeconds))
        putOrNull("EndTime", x.endTime?.toString()?.let(::withSeconds))
    }

    /**
     * Unlike promotions and surcharges, a missing id falls back to EMPTY_UUID rather than a random
     * one. Null postal codes and polygon points lacking either coordinate are skipped. EtaMinutes
     * is kept only when it is a JSON number, so "30" as text becomes null, while SortOrder also
     * accepts numeric text through intOr.
     */
    private fun zone(n: JsonNode): DeliveryZone = DeliveryZone(
        deliveryZoneId = n.childIgnoreCase("DeliveryZoneId").uuid() ?: EMPTY_UUID,
        storeId = n.childIgnoreCase("StoreId").uuid() ?: EMPTY_UUID,
        name = n.childIgnoreCase("Name").text() ?: "",
        postalCodePrefix = n.childIgnoreCase("PostalCodePrefix").text(),
        radiusKm = dec(n.childIgnoreCase("RadiusKm")),
        baseFee = dec(n.childIgnoreCase("BaseFee")) ?: BigDecimal.ZERO,
        minimumOrderAmount = dec(n.childIgnoreCase("MinimumOrderAmount")),
        isActive = boolOr(n.childIgnoreCase("IsActive"), true),
        kind = enumOr(n.childIgnoreCase("Kind"), DeliveryZoneKind.Postcode),
        innerKm = dec(n.childIgnoreCase("InnerKm")),
        postalCodes = n.childIgnoreCase("PostalCodes").mapNotNull { it.text() },
        polygon = n.childIgnoreCase("Polygon").mapNotNull { geo(it) },
        etaMinutes = n.childIgnoreCase("EtaMinutes").takeIf { it.isNumber }?.asInt(),
        color = n.childIgnoreCase("Color").text(),
        sortOrder = intOr(n.childIgnoreCase("SortOrder"), 0),
    )

    /**
     * EtaMinutes is written as a number or as an explicit null, keeping the key present like the
     * other optional values written through putOrNull and putDec.
     */
    private fun zoneNode(z: DeliveryZone): ObjectNode = mapper.createObjectNode().apply {
        put("DeliveryZoneId", z.deliveryZoneId.toString()); put("StoreId", z.storeId.toString()); put("Name", z.name)
        putOrNull("PostalCodePrefix", z.postalCodePrefix); putDec("RadiusKm", z.radiusKm); put("BaseFee", z.baseFee)
        putDec("MinimumOrderAmount", z.minimumOrderAmount); put("IsActive", z.isActive); put("Kind", z.kind.name)
        putDec("InnerKm", z.innerKm)
        putArray("PostalCodes").also { a -> z.postalCodes.forEach { a.add(it) } }
        putArray("Polygon").also { a -> z.polygon.forEach { a.add(geoNode(it)) } }
        if (z.etaMinutes != null) put("EtaMinutes", z.etaMinutes) else putNull("EtaMinutes")
        putOrNull("Color", z.color); put("SortOrder", z.sortOrder)
    }

    // ── quote ─────────────────────────────────────────────────────────────────

    fun encodeQuoteRequest(storeId: UUID, r: DeliveryQuoteRequest): String = mapper.writeValueAsString(
        mapper.createObjectNode().apply {
            // StoreId comes from the caller, not from the request. Optional values are written as
            // JSON null so every key is present, and DeliveryTime uses the value's toString form.
            put("StoreId", storeId.toString())
            put("Channel", r.channel.name)
            put("Subtotal", r.subtotal)
            putDec("DistanceKm", r.distanceKm)
            if (r.location != null) set<JsonNode>("Location", geoNode(r.location)) else putNull("Location")
            putOrNull("PostalCode", r.postalCode)
            putOrNull("ZoneId", r.zoneId?.toString())
            put("IsMember", r.isMember)
            put("IsFirstOrder", r.isFirstOrder)
            putOrNull("PromoCode", r.promoCode)
            put("DeliveryTime", r.deliveryTime.toString())
            putDec("ManualFee", r.manualFee)
            putOrNull("ManualReason", r.manualReason)
        },
    )

    /**
     * Accepts a quote either at the root or wrapped in a "Quote" object.
     */
    fun decodeQuote(json: String): DeliveryQuote =
        quote(mapper.readTree(json).let { it.childIgnoreCase("Quote").takeIf { c -> c.isObject } ?: it })

    /**
     * When fields are absent, Block becomes None and the money totals become zero, while distance,
     * zone, ETA and minimum-order fields stay null. The boolean flags use Jackson's
     * asBoolean(false), which also counts text "true" and nonzero numbers as true, unlike boolOr.
     */
    private fun quote(n: JsonNode): DeliveryQuote = DeliveryQuote(
        block = enumOr(n.childIgnoreCase("Block"), DeliveryBlock.None),
        distanceKm = dec(n.childIgnoreCase("DistanceKm")),
        chargedKm = n.childIgnoreCase("ChargedKm").takeIf { it.isNumber }?.asInt(),
        distanceEstimated = n.childIgnoreCase("DistanceEstimated").asBoolean(false),
        zoneId = n.childIgnoreCase("ZoneId").uuid(),
        zoneName = n.childIgnoreCase("ZoneName").text(),
        etaMinutes = n.childIgnoreCase("EtaMinutes").takeIf { it.isNumber }?.asInt(),
        baseFee = dec(n.childIgnoreCase("BaseFee")) ?: BigDecimal.ZERO,
        extraKm = intOr(n.childIgnoreCase("ExtraKm"), 0),
        extraFee = dec(n.childIgnoreCase("ExtraFee")) ?: BigDecimal.ZERO,
        surcharges = n.childIgnoreCase("Surcharges").mapNotNull { c ->
            val amount = dec(c.childIgnoreCase("Amount")) ?: return@mapNotNull null
            // Reached only when Amount parsed, so a surcharge line without a usable Amount is
            // dropped entirely, whereas a missing id or name just takes EMPTY_UUID or empty text.
            DeliverySurchargeLine(
                surchargeId = c.childIgnoreCase("SurchargeId").uuid() ?: EMPTY_UUID,
                kind = enumOr(c.childIgnoreCase("Kind"), DeliverySurchargeKind.Peak),
                name = c.childIgnoreCase("Name").text() ?: "",
                amount = amount,
            )
        },
        surchargeTotal = dec(n.childIgnoreCase("SurchargeTotal")) ?: BigDecimal.ZERO,
        feeBeforePromo = dec(n.childIgnoreCase("FeeBeforePromo")) ?: BigDecimal.ZERO,
        promotions = n.childIgnoreCase("Promotions").mapNotNull { c ->
            val discount = dec(c.childIgnoreCase("Discount")) ?: return@mapNotNull null
            // Promotion lines follow the same rule: without a parseable Discount there is no line.
            DeliveryPromoLine(
                promotionId = c.childIgnoreCase("PromotionId").uuid() ?: EMPTY_UUID,
                name = c.childIgnoreCase("Name").text() ?: "",
                discount = discount,
            )
        },
        discount = dec(n.childIgnoreCase("Discount")) ?: BigDecimal.ZERO,
        fee = dec(n.childIgnoreCase("Fee")) ?: BigDecimal.ZERO,
        manualOverride = n.childIgnoreCase("ManualOverride").asBoolean(false),
        manualReason = n.childIgnoreCase("ManualReason").text(),
        minimumOrder = dec(n.childIgnoreCase("MinimumOrder")),
        belowMinimum = n.childIgnoreCase("BelowMinimum").asBoolean(false),
        amountToMinimum = dec(n.childIgnoreCase("AmountToMinimum")) ?: BigDecimal.ZERO,
        amountToFree = dec(n.childIgnoreCase("AmountToFree")),
        freeAbove = dec(n.childIgnoreCase("FreeAbove")),
    )

    // ── delivery member ─────────────────────────────────────────────────────────

    /** Lenient member decode; returns null when no member can be made out. */
    @Throws(JsonProcessingException::class)
    fun decodeMember(json: String): DeliveryMember? {
        // Unlike decodeBooking, a malformed body propagates from readTree as
        // JsonProcessingException instead of becoming null.
        val root = mapper.readTree(json)
        // The member body may sit under "Member", then "Item", or at the root, tried in that
        // order.
        val n = root.childIgnoreCase("Member").takeIf { it.isObject }
            ?: root.childIgnoreCase("Item").takeIf { it.isObject }
            ?: root
        // An explicit "Found": false means no member.
        val found = root.childIgnoreCase("Found")
        // Found is read from the root, not from the unwrapped body, and only a real JSON false
        // counts; a text "false" or an absent key lets decoding continue.
        if (found.isBoolean && found.asBoolean() == false) return null

        // An all-zero id counts as no id.
        val customerId = n.childIgnoreCase("CustomerId").uuid()?.takeIf { it != EMPTY_UUID }
        // CustomerName is used only when Name is missing or null; an empty Name string is kept and
        // then fails the blank check below.
        val name = n.childIgnoreCase("Name").text() ?: n.childIgnoreCase("CustomerName").text()
        // With neither an id nor a non-blank name there is nothing to identify, so no member is
        // returned.
        if (customerId == null && name.isNullOrBlank()) return null

        // The first of these keys holding a JSON number wins, and text counts are ignored. When
        // none is found the count is zero, which later makes isFirstOrder default to true.
        val pastOrders = n.childIgnoreCase("OrderCount").takeIf { it.isNumber }?.asInt()
            ?: n.childIgnoreCase("PastOrders").takeIf { it.isNumber }?.asInt()
            ?: n.childIgnoreCase("TotalVisits").takeIf { it.isNumber }?.asInt()
            ?: 0
        // Falls back to SavedAddresses when Addresses is not an array; if that key is absent too,
        // iterating the missing node gives an empty list.
        val addrNode = n.childIgnoreCase("Addresses").takeIf { it.isArray }
            ?: n.childIgnoreCase("SavedAddresses")
        // Each address line comes from Line, then Address, then the non-blank Street, Street2,
        // Line3, City and State parts joined by ", ". For example, Street "A" and City "B" with
        // the rest blank give "A, B".
        val addresses = addrNode.mapNotNull { a ->
            val line = a.childIgnoreCase("Line").text() ?: a.childIgnoreCase("Address").text()
                ?: listOf("Street", "Street2", "Line3", "City", "State")
                .mapNotNull { k -> a.childIgnoreCase(k).text()?.takeIf { v -> v.isNotBlank() } }
                .joinToString(", ").takeIf { it.isNotBlank() }
            // Coordinates may sit in a nested Location object or directly on the address entry.
            val loc = geo(a.childIgnoreCase("Location")) ?: geo(a)
            // An entry with neither a line nor coordinates is dropped; one with only coordinates
            // is kept with an empty line.
            if (line.isNullOrBlank() && loc == null) null else DeliverySavedAddress(
                label = a.childIgnoreCase("Label").text() ?: a.childIgnoreCase("Name").text() ?: "",
                line = line ?: "",
                postalCode = a.childIgnoreCase("PostalCode").text() ?: a.childIgnoreCase("Postcode").text(),
                location = loc,
                distanceKm = dec(a.childIgnoreCase("DistanceKm")),
            )
        }
        // IsMember and IsFirstOrder take explicit JSON booleans when present. Otherwise membership
        // follows from having a customer id, and first-order status follows from a zero order
        // count.
        return DeliveryMember(
            customerId = customerId,
            name = name ?: "",
            phone = n.childIgnoreCase("Telephone").text() ?: n.childIgnoreCase("Phone").text() ?: "",
            isMember = boolOr(n.childIgnoreCase("IsMember"), customerId != null),
            orderCount = pastOrders,
            isFirstOrder = boolOr(n.childIgnoreCase("IsFirstOrder"), pastOrders == 0),
            addresses = addresses,
        )
    }

    // ── delivery booking ───────────────────────────────────────────────────────

    @Throws(JsonProcessingException::class)
    fun encodeBooking(b: DeliveryBooking): String = mapper.writeValueAsString(
        mapper.createObjectNode().apply {
            // Keys match what decodeBooking reads, and enum fields go out by name.
            put("Channel", b.channel.name)
            put("Phone", b.phone)
            put("CustomerName", b.customerName)
            putOrNull("CustomerId", b.customerId?.toString())
            put("IsMember", b.isMember)
            put("IsFirstOrder", b.isFirstOrder)
            put("Source", b.source.name)
            put("Address", b.address)
            putOrNull("PostalCode", b.postalCode)
            if (b.location != null) set<JsonNode>("Location", geoNode(b.location)) else putNull("Location")
            putDec("DistanceKm", b.distanceKm)
            putOrNull("ZoneId", b.zoneId?.toString())
            putOrNull("PromoCode", b.promoCode)
            putDec("ManualFee", b.manualFee)
            putOrNull("ManualReason", b.manualReason)
            putOrNull("ApprovedBy", b.approvedBy)
            put("FeeProductId", b.feeProductId.toString())
            // The quote is nested as the object quoteNode builds, so decodeBooking reads it with
            // the same quote() reader that decodeQuote uses.
            set<JsonNode>("Quote", quoteNode(b.quote))
        },
    )

    /**
     * Any exception while parsing or building, including malformed JSON, turns into a null
     * booking.
     */
    fun decodeBooking(json: String): DeliveryBooking? = runCatching {
        val n = mapper.readTree(json)
        // The `return null` on FeeProductId returns from decodeBooking itself because runCatching
        // is inline, so a booking without a parseable fee product id is rejected. A missing Quote
        // still decodes, since quote() on a missing node yields all its defaults.
        DeliveryBooking(
            channel = enumOr(n.childIgnoreCase("Channel"), CounterDeliveryChannel.Phone),
            phone = n.childIgnoreCase("Phone").text() ?: "",
            customerName = n.childIgnoreCase("CustomerName").text() ?: "",
            customerId = n.childIgnoreCase("CustomerId").uuid(),
            isMember = n.childIgnoreCase("IsMember").asBoolean(false),
            isFirstOrder = n.childIgnoreCase("IsFirstOrder").asBoolean(false),
            source = enumOr(n.childIgnoreCase("Source"), DeliveryAddressSource.Typed),
            address = n.childIgnoreCase("Address").text() ?: "",
            postalCode = n.childIgnoreCase("PostalCode").text(),
            location = geo(n.childIgnoreCase("Location")),
            distanceKm = dec(n.childIgnoreCase("DistanceKm")),
            zoneId = n.childIgnoreCase("ZoneId").uuid(),
            promoCode = n.childIgnoreCase("PromoCode").text(),
            manualFee = dec(n.childIgnoreCase("ManualFee")),
            manualReason = n.childIgnoreCase("ManualReason").text(),
            approvedBy = n.childIgnoreCase("ApprovedBy").text(),
            feeProductId = n.childIgnoreCase("FeeProductId").uuid() ?: return null,
            quote = quote(n.childIgnoreCase("Quote")),
        )
    }.getOrNull()

    // ── shared GeoPoint + quote node ───────────────────────────────────────────

    private fun quoteNode(q: DeliveryQuote): ObjectNode = mapper.createObjectNode().apply {
        // Writes the same keys quote() reads, so a booking's quote survives a round trip through
        // encodeBooking and decodeBooking.
        put("Block", q.block.name)
        putDec("DistanceKm", q.distanceKm)
        if (q.chargedKm != null) put("ChargedKm", q.chargedKm) else putNull("ChargedKm")
        put("DistanceEstimated", q.distanceEstimated)
        putOrNull("ZoneId", q.zoneId?.toString())
        putOrNull("ZoneName", q.zoneName)
        if (q.etaMinutes != null) put("EtaMinutes", q.etaMinutes) else putNull("EtaMinutes")
        put("BaseFee", q.baseFee)
        put("ExtraKm", q.extraKm)
        put("ExtraFee", q.extraFee)
        // Surcharge and promotion lines are written inline as small objects carrying the id, name
        // and amount keys that the quote() list readers require.
        putArray("Surcharges").also { a -> q.surcharges.forEach {
            a.addObject().put("SurchargeId", it.surchargeId.toString()).put("Kind", it.kind.name)
                .put("Name", it.name).put("Amount", it.amount)
        } }
        put("SurchargeTotal", q.surchargeTotal)
        put("FeeBeforePromo", q.feeBeforePromo)
        putArray("Promotions").also { a -> q.promotions.forEach {
            a.addObject().put("PromotionId", it.promotionId.toString()).put("Name", it.name).put("Discount", it.discount)
        } }
        put("Discount", q.discount)
        put("Fee", q.fee)
        put("ManualOverride", q.manualOverride)
        putOrNull("ManualReason", q.manualReason)
        putDec("MinimumOrder", q.minimumOrder)
        put("BelowMinimum", q.belowMinimum)
        put("AmountToMinimum", q.amountToMinimum)
        putDec("AmountToFree", q.amountToFree)
        putDec("FreeAbove", q.freeAbove)
    }

    /**
     * Only the long key names are written; the short Lat/Lng forms are accepted on read only.
     */
    private fun geoNode(g: GeoPoint): ObjectNode = mapper.createObjectNode().put("Latitude", g.latitude).put("Longitude", g.longitude)
    private fun geo(n: JsonNode): GeoPoint? {
        // Non-object nodes, including missing and JSON null, give no point.
        if (!n.isObject) return null
        // Latitude is preferred over Lat, and either may be a number or numeric text. If neither
        // coordinate parses, the whole point is rejected rather than half-filled.
        val la = dec(n.childIgnoreCase("Latitude")) ?: dec(n.childIgnoreCase("Lat")) ?: return null
        val lo = dec(n.childIgnoreCase("Longitude")) ?: dec(n.childIgnoreCase("Lng")) ?: return null
        return GeoPoint(la, lo)
    }

    // ── tiny helpers ───────────────────────────────────────────────────────────

    private fun JsonNode.childIgnoreCase(name: String): JsonNode {
        // Returning MissingNode instead of null lets callers chain lookups and iterate absent
        // arrays without null checks, since a missing node has no children and is not an object.
        if (!isObject) return MissingNode.getInstance()
        // An exact match is tried first; a key present with JSON null returns a NullNode here,
        // which text() and dec() then treat as absent.
        this[name]?.let { return it }
        // Otherwise the field names are scanned in order and the first case-insensitive match is
        // returned, so when both "name" and "NAME" exist the earlier one wins.
        for (field in fieldNames()) if (field.equals(name, ignoreCase = true)) return get(field)
        return MissingNode.getInstance()
    }
    /**
     * Treats missing and JSON null as absent; any other node goes through asText, so a number such
     * as 12345 comes back as "12345".
     */
    private fun JsonNode.text(): String? = if (!isMissingNode && !isNull) asText() else null
    /**
     * A malformed id gives null rather than throwing.
     */
    private fun JsonNode.uuid(): UUID? = text()?.let { runCatching { UUID.fromString(it) }.getOrNull() }
    /**
     * Numbers keep their exact decimal value, and numeric text such as "12.50" is parsed.
     * Booleans, objects and unparseable text give null.
     */
    private fun dec(node: JsonNode): BigDecimal? = when {
        node.isNumber -> node.decimalValue()
        node.isTextual -> node.asText().toBigDecimalOrNull()
        else -> null
    }
    /**
     * Only real JSON booleans count; "true" as text falls back to the default.
     */
    private fun boolOr(node: JsonNode, default: Boolean): Boolean = if (node.isBoolean) node.asBoolean() else default
    /**
     * JSON numbers are truncated by asInt, so 2.7 becomes 2. Text must parse as a whole integer,
     * so "3" gives 3 but "3.5" gives the default.
     */
    private fun intOr(node: JsonNode, default: Int): Int = when {
        node.isNumber -> node.asInt()
        node.text()?.toIntOrNull() != null -> node.text()!!.toInt()
        else -> default
    }
    /**
     * Expects ISO local time such as "09:30" or "09:30:00"; anything else gives null.
     */
    private fun time(node: JsonNode): LocalTime? = node.text()?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
    // Numbers are taken as ordinals, text as a case-insensitive constant name.
    private inline fun <reified E : Enum<E>> enumOrNull(node: JsonNode): E? = when {
        // An out-of-range ordinal gives null. Ordinals follow enum declaration order, so
        // reordering constants changes how numeric input decodes.
        node.isNumber -> enumValues<E>().getOrNull(node.asInt())
        node.text() != null -> enumValues<E>().firstOrNull { it.name.equals(node.text(), ignoreCase = true) }
        else -> null
    }
    private inline fun <reified E : Enum<E>> enumOr(node: JsonNode, default: E): E =
        enumOrNull<E>(node) ?: default
    // Numeric days run 0 = Sunday through 6 = Saturday.
    private fun dayOfWeek(node: JsonNode): DayOfWeek? = when {
        // 0 goes through DayOfWeek.of(7), and 7 and negative numbers are rejected. Text must be a
        // full day name in any case, so "Mon" gives null.
        node.isNumber -> { val i = node.asInt(); if (i in 0..6) DayOfWeek.of(if (i == 0) 7 else i) else null }
        else -> node.text()?.let { t -> DayOfWeek.values().firstOrNull { it.name.equals(t, ignoreCase = true) } }
    }
    /**
     * MONDAY becomes "Monday", a form dayOfWeek() reads back.
     */
    private fun dayName(d: DayOfWeek): String = d.name.lowercase().replaceFirstChar { it.uppercase() }
    /**
     * LocalTime.toString drops zero seconds, so 09:30 prints as "09:30"; this pads it to
     * "09:30:00" and leaves longer strings unchanged.
     */
    private fun withSeconds(t: String): String = if (t.length == 5) "$t:00" else t
    /**
     * Writes an explicit null instead of skipping the key, so encoded objects always carry the
     * full set of fields.
     */
    private fun ObjectNode.putOrNull(name: String, value: String?) { if (value == null) putNull(name) else put(name, value) }
    /**
     * Applies the same explicit-null rule to optional decimals, which otherwise go out as exact
     * JSON numbers.
     */
    private fun ObjectNode.putDec(name: String, value: BigDecimal?) { if (value == null) putNull(name) else put(name, value) }
}
