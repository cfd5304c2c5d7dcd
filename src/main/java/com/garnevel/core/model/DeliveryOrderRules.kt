package com.garnevel.core.model

import java.time.LocalDateTime

/**
 * The delivery counter flow, in plain Kotlin — no UI, no platform.
 *
 * Everything below is deterministic. The draft carries every input; [quote]
 * and [book] are pure functions of it. Fees are never accumulated, only
 * recomputed from scratch.
 */
object DeliveryOrderRules {

    /** Cap for the add-on line description. */
    private const val MAX_DESCRIPTION = 250

    /** Fewer digits than this is not accepted as a phone number. */
    private const val MIN_PHONE_DIGITS = 7

    /* ---- channels ---------------------------------------------------- */

    /** The counter channels that [pricing] enables, in entry order. */
    fun visibleChannels(pricing: DeliveryPricing): List<CounterDeliveryChannel> =
        CounterDeliveryChannel.entries.filter { channelOn(pricing, it) }

    /**
     * Counter orders are priced with followAtPlatform off.
     */
    fun channelOn(pricing: DeliveryPricing, channel: CounterDeliveryChannel): Boolean =
        DeliveryFeeCalculator.channelEnabled(pricing, onlineEnabled = false, channel.pricingChannel)

    fun anyChannel(pricing: DeliveryPricing): Boolean =
        visibleChannels(pricing).isNotEmpty()

    /* ---- the address, however the cashier got it ---------------------- */

    fun savedAddress(draft: DeliveryOrderDraft): DeliverySavedAddress? =
        draft.member?.addresses?.getOrNull(draft.savedIndex)

    /**
     * The point the fee is measured from, whatever shape the address took.
     * Null here does not mean "cannot bill" — a typed address is a complete
     * address, it just has no point.
     */
    fun location(draft: DeliveryOrderDraft): GeoPoint? = when (draft.source) {
        // An index that points nowhere gives null here.
        DeliveryAddressSource.Saved -> savedAddress(draft)?.location
        DeliveryAddressSource.Pin -> parsePin(draft.pinText)
        // A typed address is billed by distance, postal code or zone, never by a point.
        DeliveryAddressSource.Typed -> null
    }

    /** What the counter typed, if it typed a usable one. A saved address keeps its own. */
    fun typedKm(draft: DeliveryOrderDraft): java.math.BigDecimal? =
        parseAmount(draft.kmText)?.takeIf { it.signum() > 0 }

    /* ---- fee override ------------------------------------------------- */

    /** Null means "do not override", which the calculator reads as Auto. */
    fun manualFee(draft: DeliveryOrderDraft): java.math.BigDecimal? = when (draft.feeMode) {
        DeliveryFeeMode.Auto -> null
        DeliveryFeeMode.Free -> java.math.BigDecimal.ZERO
        // Text that is unparsable or negative gives null, which the calculator reads as Auto.
        // problem() reports it as ManualFeeInvalid before booking.
        DeliveryFeeMode.Changed -> parseAmount(draft.manualFeeText)?.takeIf { it.signum() >= 0 }
    }

    /* ---- quote --------------------------------------------------------- */

    fun request(
        draft: DeliveryOrderDraft,
        snapshot: DeliveryPricingSnapshot,
        subtotal: java.math.BigDecimal,
        now: LocalDateTime,
    ): DeliveryQuoteRequest {
        // A saved address is read only for the Saved source, so a leftover savedIndex cannot leak
        // into a pin or typed order.
        val saved = if (draft.source == DeliveryAddressSource.Saved) savedAddress(draft) else null
        val postalCode = when (draft.source) {
            DeliveryAddressSource.Saved -> saved?.postalCode
            else -> draft.postalCode
        }?.trim()?.ifEmpty { null }

        // The zone is sent only in Zone mode. In other modes a stale draft zone is ignored.
        return DeliveryQuoteRequest(
            channel = draft.channel.pricingChannel,
            subtotal = subtotal,
            // Typed wins for every source: a typed distance overrides the
            // saved record's.
            distanceKm = typedKm(draft) ?: saved?.distanceKm,
            location = location(draft),
            shopLocation = snapshot.shopLocation,
            postalCode = postalCode,
            zoneId = if (snapshot.pricing.mode == DeliveryPricingMode.Zone) draft.zoneId else null,
            isMember = draft.member?.isMember == true,
            isFirstOrder = draft.member?.isFirstOrder == true,
            promoCode = draft.promoCode.trim().ifEmpty { null },
            deliveryTime = now,
            manualFee = manualFee(draft),
            manualReason = draft.reason.trim().ifEmpty { null }
                // Only an overridden fee carries a reason.
                .takeIf { draft.feeMode != DeliveryFeeMode.Auto },
        )
    }

    fun quote(
        draft: DeliveryOrderDraft,
        snapshot: DeliveryPricingSnapshot,
        subtotal: java.math.BigDecimal,
        now: LocalDateTime,
    ): DeliveryQuote = DeliveryFeeCalculator.quote(
        pricing = snapshot.pricing,
        zones = snapshot.zones,
        request = request(draft, snapshot, subtotal, now),
        channelEnabled = channelOn(snapshot.pricing, draft.channel),
    )

    /* ---- booking ------------------------------------------------------- */

    fun needsApproval(draft: DeliveryOrderDraft): Boolean =
        draft.feeMode != DeliveryFeeMode.Auto

    fun problem(
        draft: DeliveryOrderDraft,
        quote: DeliveryQuote,
        feeProductId: java.util.UUID?,
    ): DeliveryBookingProblem = when {
        // Blocks from the quote are reported before the counter's own fields.
        quote.block == DeliveryBlock.ChannelOff -> DeliveryBookingProblem.ChannelOff
        // Quote blocks come before the counter's own fields, so an address outside the area is
        // reported before a missing phone.
        quote.block == DeliveryBlock.OutsideArea -> DeliveryBookingProblem.OutsideArea
        quote.block == DeliveryBlock.NoAddress -> DeliveryBookingProblem.NoAddress
        // Only digits are counted. "+66 81-234-5678" counts as 11.
        digits(draft.phone).length < MIN_PHONE_DIGITS -> DeliveryBookingProblem.NoPhone
        addressLine(draft).isBlank() -> DeliveryBookingProblem.NoAddress
        // Changed with no usable amount is caught here, because manualFee() would otherwise fall
        // back silently to Auto.
        draft.feeMode == DeliveryFeeMode.Changed && manualFee(draft) == null ->
            DeliveryBookingProblem.ManualFeeInvalid
        // Free needs a reason as well as Changed.
        draft.feeMode != DeliveryFeeMode.Auto && draft.reason.isBlank() ->
            DeliveryBookingProblem.NoReason
        // The fee product is checked last, after every field the cashier can fix.
        feeProductId == null -> DeliveryBookingProblem.NoFeeProduct
        else -> DeliveryBookingProblem.None
    }

    /** The address as one comma-separated line. */
    fun addressLine(draft: DeliveryOrderDraft): String = when (draft.source) {
        // A saved index that points nowhere gives a blank line, which problem() reports as
        // NoAddress.
        DeliveryAddressSource.Saved -> savedAddress(draft)
            ?.let { joinNonBlank(it.label, it.line, it.postalCode) } ?: ""
        DeliveryAddressSource.Pin -> {
            val point = parsePin(draft.pinText)
            // This must match the pin format in draftOf exactly, or the pin cannot be stripped
            // back out when the form is rebuilt.
            val pin = point?.let { "${it.latitude.toPlainString()},${it.longitude.toPlainString()}" } ?: ""
            joinNonBlank(draft.addressText, draft.postalCode, pin)
        }
        DeliveryAddressSource.Typed -> joinNonBlank(draft.addressText, draft.postalCode)
    }

    /** [approvedBy] is kept only when the fee was overridden. */
    fun book(
        draft: DeliveryOrderDraft,
        quote: DeliveryQuote,
        feeProductId: java.util.UUID,
        approvedBy: String?,
    ): DeliveryBooking {
        val saved = if (draft.source == DeliveryAddressSource.Saved) savedAddress(draft) else null
        return DeliveryBooking(
            channel = draft.channel,
            phone = draft.phone.trim(),
            customerName = draft.customerName.trim().ifEmpty { draft.member?.name.orEmpty() },
            customerId = draft.member?.customerId,
            isMember = draft.member?.isMember == true,
            isFirstOrder = draft.member?.isFirstOrder == true,
            source = draft.source,
            address = addressLine(draft),
            postalCode = (if (draft.source == DeliveryAddressSource.Saved) saved?.postalCode else draft.postalCode)
                ?.trim()?.ifEmpty { null },
            location = location(draft),
            // The typed distance, else the saved address's own.
            distanceKm = typedKm(draft) ?: saved?.distanceKm,
            zoneId = quote.zoneId ?: draft.zoneId,
            promoCode = draft.promoCode.trim().ifEmpty { null },
            manualFee = manualFee(draft),
            manualReason = draft.reason.trim().ifEmpty { null }
                .takeIf { draft.feeMode != DeliveryFeeMode.Auto },
            approvedBy = approvedBy.takeIf { draft.feeMode != DeliveryFeeMode.Auto },
            feeProductId = feeProductId,
            quote = quote,
        )
    }

    /**
     * Rebuild the counter form from a booking that already exists.
     *
     * [member] should be the live record when the caller can reach it.
     * Without one the booking's own flags stand in.
     */
    fun draftOf(booking: DeliveryBooking, member: DeliveryMember? = null): DeliveryOrderDraft {
        // A walk-in with no customer id and no membership gets no member record.
        val customer = member ?: if (booking.customerId != null || booking.isMember) {
            DeliveryMember(
                customerId = booking.customerId,
                name = booking.customerName,
                phone = booking.phone,
                isMember = booking.isMember,
                isFirstOrder = booking.isFirstOrder,
            )
        } else null

        val pin = booking.location?.let {
            "${it.latitude.toPlainString()},${it.longitude.toPlainString()}"
        } ?: ""

        // Anything but a pin comes back as typed text; the pin and the postal
        // code are stripped back out of the composed address line.
        val source = if (booking.source == DeliveryAddressSource.Pin) DeliveryAddressSource.Pin
        else DeliveryAddressSource.Typed
        val stripped = when {
            // Only a pin booking with a stored point has a pin to strip. The pin text holds its
            // own comma, so it is cut with substringBeforeLast, not split on commas.
            source == DeliveryAddressSource.Pin && pin.isNotEmpty() ->
                booking.address.substringBeforeLast(pin).trimEnd(',', ' ')
            else -> booking.address
        }
        val code = booking.postalCode.orEmpty()
        // The composed line is "address, postal code[, pin]", so taking off the pin and then the
        // code gives back the typed text. For example "12 Main St, 10110, 13.75,100.50" becomes
        // "12 Main St". A saved address comes back with its label still in the text.
        val addressText = if (code.isNotEmpty()) stripped.removeSuffix(code).trimEnd(',', ' ') else stripped

        return DeliveryOrderDraft(
            channel = booking.channel,
            phone = booking.phone,
            customerName = booking.customerName,
            member = customer,
            source = source,
            kmText = booking.distanceKm?.stripTrailingZeros()?.toPlainString() ?: "",
            pinText = pin,
            addressText = addressText,
            postalCode = code,
            zoneId = booking.zoneId,
            promoCode = booking.promoCode.orEmpty(),
            feeMode = when {
                // A recorded override comes back as an override, not as Auto.
                booking.manualFee == null -> DeliveryFeeMode.Auto
                // Zero comes back as Free with empty fee text. Only a positive fee is written into
                // manualFeeText.
                booking.manualFee.signum() == 0 -> DeliveryFeeMode.Free
                else -> DeliveryFeeMode.Changed
            },
            manualFeeText = booking.manualFee?.takeIf { it.signum() > 0 }?.toPlainString() ?: "",
            reason = booking.manualReason.orEmpty(),
        )
    }

    /**
     * Re-price a stored booking against the snapshot that is in force now.
     * Returns [booking] unchanged when [snapshot] is null (no delivery pricing
     * supplied) or when the re-quote is not deliverable.
     */
    fun requote(
        booking: DeliveryBooking,
        snapshot: DeliveryPricingSnapshot?,
        subtotal: java.math.BigDecimal,
        now: LocalDateTime,
    ): DeliveryBooking {
        if (snapshot == null) return booking
        val request = DeliveryQuoteRequest(
            channel = booking.channel.pricingChannel,
            subtotal = subtotal,
            distanceKm = booking.distanceKm,
            location = booking.location,
            shopLocation = snapshot.shopLocation,
            postalCode = booking.postalCode,
            zoneId = if (snapshot.pricing.mode == DeliveryPricingMode.Zone) booking.zoneId else null,
            isMember = booking.isMember,
            isFirstOrder = booking.isFirstOrder,
            promoCode = booking.promoCode,
            deliveryTime = now,
            manualFee = booking.manualFee,
            manualReason = booking.manualReason,
        )
        val quote = DeliveryFeeCalculator.quote(
            pricing = snapshot.pricing,
            zones = snapshot.zones,
            request = request,
            channelEnabled = true,
        )
        // An undeliverable re-quote leaves the old quote in place rather than storing a blocked
        // one.
        return if (quote.deliverable) booking.copy(quote = quote) else booking
    }

    /* ---- riding on the order ------------------------------------------ */

    /** The booked charge in one line: zone, distance and any positive surcharges. */
    fun feeNote(quote: DeliveryQuote): String {
        val km = quote.distanceKm?.let { "${NumberText.km(it)} km" }
        val components = when {
            // An overridden fee lists no surcharges.
            quote.manualOverride -> emptyList()
            else -> quote.surcharges
                .filter { it.amount.signum() > 0 }
                .map { "${it.name.ifBlank { it.kind.name }} +${it.amount.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()}" }
        }
        // Null and blank parts are dropped, so a quote with no zone or distance can give an empty
        // string.
        return joinNonBlank(quote.zoneName, km, *components.toTypedArray())
    }

    /** The surcharge total and note for the ticket, or nulls when there is none. */
    fun ticketSurcharge(booking: DeliveryBooking?): Pair<java.math.BigDecimal?, String?> {
        val quote = booking?.quote ?: return null to null
        // An overridden fee or a total of zero or less puts no surcharge on the ticket.
        if (quote.manualOverride || quote.surchargeTotal.signum() <= 0) return null to null
        // The note lists the surcharges only, not the zone.
        val note = quote.surcharges
            .map { it.name.ifBlank { it.kind.name } }
            .filter { it.isNotBlank() }
            .joinToString(" + ")
        // The amount stays even when every surcharge name is blank. Only the note becomes null.
        return quote.surchargeTotal to note.ifBlank { null }
    }

    fun withSurcharge(ticket: Ticket, booking: DeliveryBooking?): Ticket {
        val (amount, note) = ticketSurcharge(booking)
        // A null booking clears both surcharge fields on the ticket.
        return ticket.copy(deliverySurcharge = amount, deliverySurchargeName = note)
    }

    /* ---- the add-on line ---------------------------------------------- */

    /** What the fee line reads: label with breakdown, customer, address. */
    fun lineDescription(feeLabel: String, booking: DeliveryBooking): String {
        val breakdown = feeNote(booking.quote)
        val label = if (breakdown.isBlank()) feeLabel else "$feeLabel ($breakdown)"
        val customer = listOf(booking.customerName, booking.phone).filter { it.isNotBlank() }.joinToString(" ")
        // Truncation happens after joining, so a long address is the part that gets cut off.
        return listOf(label, customer, booking.address).filter { it.isNotBlank() }.joinToString(" - ")
            .take(MAX_DESCRIPTION)
    }

    /** Name and phone, space-separated, skipping blanks. */
    fun ticketCustomerName(booking: DeliveryBooking): String =
        listOf(booking.customerName, booking.phone).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * What the fee add-ons must become: removed without a booking, added,
     * kept when unchanged, else updated with any duplicates removed.
     */
    fun planFeeLine(
        feeLines: List<DeliveryFeeLineRef>,
        booking: DeliveryBooking?,
        description: String,
    ): DeliveryFeeLinePlan {
        // With no booking, every fee line is removed. Keep is returned only when there was none.
        if (booking == null) {
            return if (feeLines.isEmpty()) DeliveryFeeLinePlan.Keep
            else DeliveryFeeLinePlan.Remove(feeLines.map { it.lineId })
        }
        val fee = booking.fee
        // The first fee line is the one kept. Any others are sent for removal as duplicates.
        val first = feeLines.firstOrNull()
            ?: return DeliveryFeeLinePlan.Add(fee, description)
        val duplicates = feeLines.drop(1).map { it.lineId }
        // compareTo ignores scale, so a line at 50 and a fee of 50.00 count as unchanged.
        return if (duplicates.isEmpty() && first.amount.compareTo(fee) == 0 && first.description == description) {
            DeliveryFeeLinePlan.Keep
        } else {
            DeliveryFeeLinePlan.Update(first.lineId, fee, description, duplicates)
        }
    }

    /* ---- drop-pin ------------------------------------------------------ */

    /**
     * Pull a latitude,longitude out of whatever the phone clipboard held.
     *
     * Shapes recognised:
     *  - `lat,lng`                     a bare pair
     *  - `@lat,lng,17z`                from a long Google Maps link
     *  - `!3dlat!4dlng`                from that same link's place segment
     *
     * The !-pair is tried first; otherwise the first valid comma-pair wins.
     */
    fun parsePin(text: String): GeoPoint? {
        // Blank input is rejected before any decoding.
        if (text.isBlank()) return null
        // Percent-encoding hides both "," and "!", so decode before matching.
        val decoded = runCatching { java.net.URLDecoder.decode(text.trim(), "UTF-8") }
            .getOrDefault(text.trim())

        // When a long link holds both shapes, the !3d/!4d pair is preferred over any comma-pair.
        PLACE_PAIR.find(decoded)?.let { match ->
            point(match.groupValues[1], match.groupValues[2])?.let { return it }
        }
        // A pair with out-of-range degrees, such as "95.00,10.00", is skipped and the next pair is
        // tried.
        for (match in PAIR.findAll(decoded)) {
            point(match.groupValues[1], match.groupValues[2])?.let { return it }
        }
        return null
    }

    /** True for a shortened map link that carries no readable pin. */
    fun isShortMapLink(text: String): Boolean =
        SHORT_LINK.containsMatchIn(text) && parsePin(text) == null

    private fun point(lat: String, lng: String): GeoPoint? {
        // A non-numeric group gives null rather than throwing.
        val latitude = lat.toBigDecimalOrNull() ?: return null
        val longitude = lng.toBigDecimalOrNull() ?: return null
        // Out-of-range degrees are rejected.
        if (latitude.abs() > java.math.BigDecimal(90)) return null
        if (longitude.abs() > java.math.BigDecimal(180)) return null
        return GeoPoint(latitude, longitude)
    }

    /* ---- parsing ------------------------------------------------------- */

    /** Accepts "90" and "90.50"; a comma is read as the decimal point. */
    fun parseAmount(text: String): java.math.BigDecimal? =
        text.trim().replace(',', '.').toBigDecimalOrNull()

    /**
     * This keeps only digits, dropping spaces, "+" and "-".
     */
    fun digits(text: String): String = text.filter { it.isDigit() }

    /**
     * Parts are trimmed, and null or empty ones are skipped, so no doubled ", " appears.
     */
    private fun joinNonBlank(vararg parts: String?): String =
        parts.mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }.joinToString(", ")

    private val PLACE_PAIR = Regex("""!3d(-?\d{1,2}\.\d+)!4d(-?\d{1,3}\.\d+)""")
    /**
     * Both numbers need at least two decimals, so "13.7,100.5" is not matched. The pattern allows
     * up to 99 and 999 degrees, and point() enforces the real ranges.
     */
    private val PAIR = Regex("""(-?\d{1,2}\.\d{2,})\s*,\s*(-?\d{1,3}\.\d{2,})""")
    /**
     * A short link is only flagged when no pin can be read from the same text.
     */
    private val SHORT_LINK = Regex("""(maps\.app\.goo\.gl|goo\.gl/maps|g\.co/kgs)""", RegexOption.IGNORE_CASE)
}
