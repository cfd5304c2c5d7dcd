package com.garnevel.core.model

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.LocalDateTime
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The pure, side-effect-free delivery fee engine:
 *   1. **Eligibility gate** — channel-off / no-address / outside-area short-
 *      circuit to a blocked quote.
 *   2. **Distance** (mode=Distance) OR **zone match** (mode=Zone) — a precedence
 *      chain: polygon (area contains the point) → postcode-prefix → ring band
 *      (haversine); ties broken by lowest fee. Picks the base + ETA.
 *   3. **Layered add-ons** — active surcharges, the largest per kind, capped.
 *   4. **Manual override** — wins for this order; promotions are skipped,
 *      rounding still applies.
 *   5. **Promotions** — filter by offered() → BestOne / stacked → amount left
 *      to the free-above threshold.
 *   6. **Round, floor at 0.**
 *
 * Pure functions only — no Android deps. Deterministic: the delivery time comes
 * from the request, not the wall clock.
 */
object DeliveryFeeCalculator {

    /**
     * Division needs a MathContext, or a non-terminating quotient such as 1/3 would throw.
     */
    private val MC: MathContext = MathContext.DECIMAL128
    private val HUNDRED: BigDecimal = BigDecimal(100)

    /** True when the channel is enabled for delivery. */
    fun channelEnabled(pricing: DeliveryPricing, onlineEnabled: Boolean, channel: DeliveryChannel): Boolean = when (channel) {
        // Online uses the flag passed in, not a pricing field.
        DeliveryChannel.Online -> onlineEnabled
        DeliveryChannel.Phone -> pricing.phoneEnabled
        DeliveryChannel.Chat -> pricing.chatEnabled
    }

    /**
     * The single entry point. [channelEnabled] is computed by the caller via
     * [channelEnabled].
     */
    fun quote(
        pricing: DeliveryPricing,
        zones: List<DeliveryZone>,
        request: DeliveryQuoteRequest,
        channelEnabled: Boolean = true,
    ): DeliveryQuote {
        // (a) Gate — channel-off short-circuits before anything else.
        if (!channelEnabled) {
            // A blocked channel returns no distance, zone or fee details.
            return DeliveryQuote(minimumOrder = pricing.minimumOrder, block = DeliveryBlock.ChannelOff)
        }

        var q = DeliveryQuote(minimumOrder = pricing.minimumOrder)

        // Cached distance, or a haversine fallback off a point.
        var km: BigDecimal? = request.distanceKm
        // A distance supplied on the request always wins. The haversine estimate runs only when
        // both points are present, scaled by roadFactor and kept to 2 decimals.
        if (km == null && request.location != null && request.shopLocation != null) {
            km = straightLineKm(request.shopLocation, request.location)
                .multiply(pricing.roadFactor)
                .setScale(2, RoundingMode.HALF_EVEN)
            // Marks the distance as estimated from coordinates rather than supplied.
            q = q.copy(distanceEstimated = true)
        }
        q = q.copy(
            distanceKm = km,
            // Per-km pricing charges the ceiling of the distance.
            chargedKm = km?.let { ceilKm(it) },
        )

        if (pricing.mode == DeliveryPricingMode.Distance) {
            // No measurable distance => we can't price it.
            val charged = q.chargedKm ?: return q.copy(block = DeliveryBlock.NoAddress)
            // (c) Hard cap — strictly beyond maxKm => blocked.
            if (charged > pricing.maxKm) {
                return q.copy(block = DeliveryBlock.OutsideArea)
            }
            // Only whole km beyond baseKm are billed. For example, baseKm 3 and charged 5 give
            // extra 2, and charged 2 gives 0.
            val extra = maxOf(0, charged - pricing.baseKm)
            val perKmTotal = pricing.perKmFee * BigDecimal(extra)
            // (d) layered surcharges, then (e) rounding.
            q = applySurcharges(
                pricing,
                request,
                q.copy(baseFee = pricing.baseFee, extraKm = extra, extraFee = perKmTotal),
            )
            q = q.copy(
                feeBeforePromo = roundFee(
                    pricing.baseFee.add(perKmTotal).add(q.surchargeTotal),
                    pricing.roundingStep,
                ),
            )
        } else {
            // (b) Zone mode — resolve a specific Area / Postcode / Ring zone.
            val zone = resolveZone(zones, request, km)
                ?: return q.copy(
                    block = if (request.zoneId == null && km == null &&
                        (request.postalCode.isNullOrBlank() && request.location == null)
                    ) DeliveryBlock.NoAddress else DeliveryBlock.OutsideArea,
                )
            // (d) layered surcharges, then (e) rounding.
            q = applySurcharges(
                pricing,
                request,
                q.copy(
                    zoneId = zone.deliveryZoneId,
                    zoneName = zone.name,
                    etaMinutes = zone.etaMinutes,
                    baseFee = zone.baseFee,
                ),
            )
            // The zone's own minimum replaces the pricing-wide one only when it is non-null.
            q = q.copy(
                feeBeforePromo = roundFee(zone.baseFee.add(q.surchargeTotal), pricing.roundingStep),
                // Surface the zone's own minimum if it has one (else the pricing-wide).
                minimumOrder = zone.minimumOrderAmount ?: q.minimumOrder,
            )
        }

        // (f) below-minimum: flag it and record the shortfall.
        q.minimumOrder?.takeIf { it.signum() > 0 }?.let { min ->
            if (request.subtotal < min) {
                // For example, a minimum of 20 with a subtotal of 15 gives a shortfall of 5. A
                // null, zero or negative minimum never flags.
                q = q.copy(belowMinimum = true, amountToMinimum = min.subtract(request.subtotal))
            }
        }

        // (g) manual override — SKIPS promotions; still subject to the gate
        // above, rounding here.
        request.manualFee?.let { manual ->
            val rounded = roundFee(manual, pricing.roundingStep).max(BigDecimal.ZERO)
            // Returns before promotions, so freeAbove fields and promotion lines stay unset. The
            // below-minimum flag set above is kept. discount is how far the manual fee sits
            // under the computed one. A manual fee above the computed fee gives 0, not a negative
            // value.
            return q.copy(
                manualOverride = true,
                manualReason = request.manualReason,
                discount = q.feeBeforePromo.subtract(rounded).max(BigDecimal.ZERO),
                fee = rounded,
            )
        }

        // (h) promotions on the final fee.
        return applyPromotions(pricing, request, q)
    }

    /**
     * Layer every active surcharge whose schedule matches [DeliveryQuoteRequest.deliveryTime]
     * over the computed base; per kind only the largest applies; hard-capped.
     */
    private fun applySurcharges(
        pricing: DeliveryPricing,
        request: DeliveryQuoteRequest,
        start: DeliveryQuote,
    ): DeliveryQuote {
        // Surcharges with a zero or negative amount never apply, whatever their schedule.
        val active = pricing.surcharges
            .filter { it.isActive && it.amount.signum() > 0 && runs(it, request.deliveryTime) }
        // At most one line per kind, in DeliverySurchargeKind declaration order. Among equal
        // amounts of one kind, maxByOrNull keeps the first.
        val lines = DeliverySurchargeKind.entries.mapNotNull { kind ->
            val hit = active.filter { it.kind == kind }.maxByOrNull { it.amount }
            hit?.let {
                DeliverySurchargeLine(
                    surchargeId = it.deliverySurchargeId,
                    kind = it.kind,
                    name = it.name,
                    amount = it.amount,
                )
            }
        }
        // A null cap means no cap. A negative cap is clamped to zero, which drops every surcharge.
        var remaining = pricing.surchargeCap?.max(BigDecimal.ZERO)
        val capped = buildList {
            for (l in lines) {
                val amt = if (remaining != null) l.amount.min(remaining) else l.amount
                // Surcharges are capped in enum declaration order, so earlier kinds take the cap
                // first. Once the cap is used up, every later kind is dropped. For example, with a
                // cap of 5 and lines of 3 and 4, the result is 3 and 2, and a third line is
                // dropped.
                if (amt.signum() <= 0) break
                add(l.copy(amount = amt))
                if (remaining != null) remaining = remaining.subtract(amt)
            }
        }
        val total = capped.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.amount) }
        return start.copy(surcharges = capped, surchargeTotal = total)
    }

    /** Does a surcharge run at [time]? days-of-week (empty = every day) AND a
     *  half-open `[start, end)` window (start-only = all rest of day; end-only =
     *  from midnight; start==end = empty window). A start>end window wraps midnight. */
    fun runs(surcharge: DeliverySurcharge, time: LocalDateTime): Boolean {
        // days
        if (surcharge.days.isNotEmpty() && time.dayOfWeek !in surcharge.days) return false
        val tod = time.toLocalTime()
        val a = surcharge.startTime
        val b = surcharge.endTime
        return when {
            // With no start, the window runs from midnight up to the end. With neither bound, it
            // runs all day.
            a == null -> b == null || tod < b
            b == null -> tod >= a
            // When start equals end, the window is empty, so the surcharge never runs.
            a <= b -> tod >= a && tod < b
            else -> tod >= a || tod < b // wraps midnight
        }
    }

    /**
     * (h) promotions: filter by offered(), apply BestOne (largest) or stacked
     * (summed, capped at the fee), then the amount still needed to reach the
     * free-above threshold.
     */
    private fun applyPromotions(
        pricing: DeliveryPricing,
        request: DeliveryQuoteRequest,
        start: DeliveryQuote,
    ): DeliveryQuote {
        // This is the already-rounded pre-promo fee. All discounts are taken from it.
        val base = start.feeBeforePromo
        // the lowest threshold across offered free-above tiers.
        var freeAbove = start.freeAbove
        val offered = pricing.promotions
            .filter { it.isActive && offered(it, request) }
        val lines = mutableListOf<DeliveryPromoLine>()
        for (p in offered) {
            val t = p.threshold
            if (p.kind == DeliveryPromotionKind.FreeAbove && t != null) {
                freeAbove = freeAbove?.min(t) ?: t
                // A FreeAbove tier still lowers the advertised threshold even when the subtotal
                // doesn't reach it. It just adds no discount line. A FreeAbove promotion with a
                // null threshold skips this gate and always discounts the whole fee.
                if (request.subtotal < t) continue // not qualified this time — excluded from stacking
            }
            // Each line is capped at the pre-promo fee on its own. The stacked total is capped
            // again below.
            val disc = base.min(discountOf(p, request, base))
            if (disc.signum() > 0) lines += DeliveryPromoLine(p.deliveryPromotionId, p.name, disc)
        }

        var applied: List<DeliveryPromoLine> = emptyList()
        var discount = BigDecimal.ZERO
        if (lines.isNotEmpty()) {
            if (pricing.stacking == DeliveryPromoStacking.BestOne) {
                // On equal discounts, maxBy keeps the first line in pricing.promotions order.
                val best = lines.maxBy { it.discount }
                applied = listOf(best)
                discount = best.discount
            } else {
                applied = lines
                // The summed discounts never exceed the fee, so raw stays at or above zero.
                discount = base.min(lines.fold(BigDecimal.ZERO) { acc, l -> acc.add(l.discount) })
            }
        }
        val raw = base.subtract(discount)
        val finalFee = roundFee(raw, pricing.roundingStep).max(BigDecimal.ZERO)
        val remaining =
            if (freeAbove != null && finalFee.signum() > 0 && request.subtotal < freeAbove) {
                freeAbove.subtract(request.subtotal)
            } else {
                null
            }
        return start.copy(
            promotions = applied,
            discount = base.subtract(finalFee),
            fee = finalFee,
            amountToFree = remaining,
            freeAbove = freeAbove,
        )
    }

    private fun discountOf(promo: DeliveryPromotion, request: DeliveryQuoteRequest, fee: BigDecimal): BigDecimal = when (promo.kind) {
        DeliveryPromotionKind.FreeAbove -> fee
        DeliveryPromotionKind.FixedOff -> promo.amount ?: BigDecimal.ZERO
        DeliveryPromotionKind.TimeWindow -> promo.amount ?: BigDecimal.ZERO
        // A null amount makes the first-order discount the whole fee.
        DeliveryPromotionKind.FirstOrder -> if (request.isFirstOrder) fee.min(promo.amount ?: fee) else BigDecimal.ZERO
        DeliveryPromotionKind.Code -> if (codeMatches(promo, request.promoCode)) {
            (promo.amount ?: BigDecimal.ZERO).add(percentOf(fee, promo.percent))
        } else {
            BigDecimal.ZERO
        }
        DeliveryPromotionKind.MemberPercent -> if (request.isMember) percentOf(fee, promo.percent) else BigDecimal.ZERO
    }

    /**
     * percent is on a 0–100 scale. For example, 10 on a fee of 4.50 gives 0.45. A null percent
     * contributes 0.
     */
    private fun percentOf(fee: BigDecimal, percent: BigDecimal?): BigDecimal = fee.multiply(percent ?: BigDecimal.ZERO).divide(HUNDRED, MC)

    /** Case-insensitive equality after whitespace trim — so a stray space
     *  ("SAVE10 " vs "SAVE10") doesn't silently fail the promo. Blank sides never match. */
    private fun codeMatches(promo: DeliveryPromotion, code: String?): Boolean {
        val a = promo.code?.takeIf { it.isNotBlank() } ?: return false
        val b = code?.takeIf { it.isNotBlank() } ?: return false
        return a.trim().equals(b.trim(), ignoreCase = true)
    }

    /**
     * Is this promotion OFFERED for the basket? channels (empty = all) → endsOn
     * (inclusive) → matching weekday → delivery time inside start–end.
     */
    fun offered(promo: DeliveryPromotion, request: DeliveryQuoteRequest): Boolean {
        if (promo.channels.isNotEmpty() && request.channel !in promo.channels) return false
        val t = request.deliveryTime
        val end = promo.endsOn
        // Compares dates only, so any delivery time on the endsOn day still qualifies.
        if (end != null && t.toLocalDate() > end) return false
        if (promo.days.isNotEmpty() && t.dayOfWeek !in promo.days) return false
        val tod = t.toLocalTime()
        val a = promo.startTime
        val b = promo.endTime
        // Unlike runs(), a start later than end does not wrap midnight here, so no time of day
        // matches.
        if (a != null && tod < a) return false
        if (b != null && tod >= b) return false
        return true
    }

    /**
     * Resolve which [DeliveryZone] governs this order. An explicit
     * [DeliveryQuoteRequest.zoneId] wins; otherwise a precedence chain — POLYGON
     * (point inside a drawn area, the tightest such, then cheapest) → POSTCODE
     * (longest matching prefix) → RING (point in a distance band, lowest fee).
     * No match → null (a "we don't deliver" trigger). A tie breaks
     * deterministically on fee → never DB order.
     */
    fun resolveZone(zones: List<DeliveryZone>, request: DeliveryQuoteRequest, km: BigDecimal?): DeliveryZone? {
        val active = zones.filter { it.isActive }
        // An explicit zone id that is unknown or inactive returns null. It never falls through to
        // the polygon, postcode or ring chain.
        if (request.zoneId != null) return active.firstOrNull { it.deliveryZoneId == request.zoneId }

        // POLYGON — inside a drawn area. Tightest first, then cheapest.
        request.location?.let { p ->
            active.filter { it.kind == DeliveryZoneKind.Area && it.polygon.size >= 3 && contains(it.polygon, p) }
                .sortedWith(compareBy({ polygonSize(it.polygon) }, { it.baseFee }))
                .firstOrNull()?.let { return it }
        }

        // POSTCODE — longest matching prefix; ties → cheaper.
        active.filter { it.kind == DeliveryZoneKind.Postcode || (it.kind == DeliveryZoneKind.Area && request.location == null) }
            .map { it to postcodeMatchLen(it, request.postalCode) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<DeliveryZone, Int>> { it.second }.thenBy { it.first.baseFee })
            .firstOrNull()?.let { return it.first }

        // RING — matching band (lowest base fee wins). A point IN the hole
        // (inner > 0) does NOT match; the inner edge is tolerance-gated.
        // Otherwise fall back to a band without a hole.
        km?.let { k ->
            val ring = active.filter { z ->
                val outer = z.radiusKm
                // The outer edge is inclusive. The inner edge is exclusive, widened by EPSILON_KM.
                // For example, with inner 3 a distance of 3.0 matches and 2.9999 does not. Bands
                // without a hole match any non-negative distance up to the outer edge.
                z.kind == DeliveryZoneKind.Ring && outer != null &&
                    k <= outer && k > (z.innerKm ?: BigDecimal.ZERO).subtract(EPSILON_KM)
            }.sortedBy { it.baseFee }.firstOrNull()
            if (ring != null) return ring
            active.filter { z ->
                val outer = z.radiusKm
                z.kind == DeliveryZoneKind.Ring && outer != null && k <= outer && (z.innerKm ?: BigDecimal.ZERO).signum() == 0
            }.sortedBy { it.baseFee }.firstOrNull()?.let { return it }
        }

        return null
    }

    /** A postcode zone qualifies when one of its prefixes (or the
     *  `postalCodePrefix` string) is a case-insensitive prefix of the order's
     *  code. */
    fun postcodeMatches(zone: DeliveryZone, postalCode: String?): Boolean = postcodeMatchLen(zone, postalCode) > 0

    /** Length of the longest matching prefix, 0 when none matches. */
    private fun postcodeMatchLen(zone: DeliveryZone, postalCode: String?): Int {
        // A null or blank postcode never matches any zone.
        val code = postalCode?.takeIf { it.isNotBlank() }?.trim() ?: return 0
        val prefixes: List<String> = when {
            // A non-empty prefix list takes precedence over the postalCodePrefix string, which is
            // then ignored.
            zone.postalCodes.isNotEmpty() -> zone.postalCodes
            zone.postalCodePrefix.isNullOrBlank() -> emptyList()
            else -> zone.postalCodePrefix.split(',', ';', ' ')
        }
        // The longest matching prefix wins. For example, prefixes SW and SW1A against SW1A 1AA
        // give 4.
        return prefixes.map { it.trim() }
            .filter { it.isNotEmpty() && code.startsWith(it, ignoreCase = true) }
            .maxOfOrNull { it.length } ?: 0
    }

    // ── pure math ─────────────────────────────────────────────────────────

    /** Shoelace polygon area in squared degrees (cos(latitude) longitude scaling)
     *  — only relative order matters, for the smallest-area-wins ordering. */
    fun polygonSize(polygon: List<GeoPoint>): Double {
        if (polygon.size < 3) return 0.0
        // Longitudes are shrunk by the cosine of the mean latitude so east–west and north–south
        // degrees compare roughly alike.
        val latRad = polygon.map { it.latitude.toDouble() }.average() * PI / 180.0
        val lonScale = cos(latRad)
        var sum = 0.0
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val xj = polygon[j].longitude.toDouble() * lonScale
            val yj = polygon[j].latitude.toDouble()
            val xi = polygon[i].longitude.toDouble() * lonScale
            val yi = polygon[i].latitude.toDouble()
            sum += xj * yi - xi * yj
            j = i
        }
        // The result is only for ranking polygons against each other, not a real area.
        return abs(sum) / 2.0
    }

    /** Round [fee] to the nearest [step]; step<=0 → round to 2dp. */
    fun roundFee(fee: BigDecimal, step: BigDecimal): BigDecimal {
        // A zero or negative step falls back to cents, with halves rounding up.
        if (step.signum() <= 0) return fee.setScale(2, RoundingMode.HALF_UP)
        // Snaps to the nearest multiple of step. For example, 4.30 with step 0.50 gives 8.6, which
        // rounds to 9 and returns 4.50.
        return fee.divide(step, MC).setScale(0, RoundingMode.HALF_UP).multiply(step)
    }

    /** Ceil a distance to whole km for the per-km charge. */
    fun ceilKm(km: BigDecimal): Int {
        // For example, 3.01 becomes 4 and 3.00 stays 3.
        val c = km.setScale(0, RoundingMode.CEILING)
        // Throws ArithmeticException if the ceiled distance doesn't fit in an Int.
        return c.intValueExact()
    }

    // ── great-circle + point-in-polygon (ray casting) ─────────────────────

    private const val EARTH_RADIUS_KM: Double = 6371.0088
    private val EPSILON_KM: BigDecimal = BigDecimal("0.0001")

    /** Great-circle distance (haversine) between two points, kilometres. */
    fun straightLineKm(a: GeoPoint, b: GeoPoint): BigDecimal {
        val lat1 = a.latitude.toDouble() * PI / 180.0
        val lat2 = b.latitude.toDouble() * PI / 180.0
        val dLon = (b.longitude.toDouble() - a.longitude.toDouble()) * PI / 180.0
        val halfLat = (lat2 - lat1) / 2.0
        val halfLon = dLon / 2.0
        val h = sin(halfLat) * sin(halfLat) +
            cos(lat1) * cos(lat2) * sin(halfLon) * sin(halfLon)
        // Floating-point error can push sqrt(h) slightly above 1, which would make asin return
        // NaN.
        val c = 2 * Math.asin(minOf(1.0, sqrt(h)))
        // Keeps 15 significant digits, about what a Double carries reliably.
        return BigDecimal(EARTH_RADIUS_KM * c).round(MathContext(15, RoundingMode.HALF_EVEN))
    }

    /** Point-in-polygon (even–odd ray casting); vertices ordered `(lat, lon)`.
     *  A point on an edge/vertex may land either side — acceptable. */
    fun contains(polygon: List<GeoPoint>, p: GeoPoint): Boolean {
        var inside = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val pi = polygon[i]
            val pj = polygon[j]
            // Only edges that straddle the point's latitude count. Horizontal edges never pass, so
            // the division below never divides by zero.
            if ((pi.latitude > p.latitude) != (pj.latitude > p.latitude)) {
                val xCross = pj.longitude.subtract(pi.longitude)
                    .multiply(p.latitude.subtract(pi.latitude))
                    .divide(pj.latitude.subtract(pi.latitude), MC)
                    .add(pi.longitude)
                // Each crossing strictly east of the point flips the parity.
                if (p.longitude < xCross) inside = !inside
            }
            j = i
        }
        return inside
    }
}
