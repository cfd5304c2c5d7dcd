package com.garnevel.core.wire

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.Address
import com.garnevel.core.model.BuffetGuestCategory
import com.garnevel.core.model.BuffetHoliday
import com.garnevel.core.model.BuffetPackage
import com.garnevel.core.model.BuffetPricingRule
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.FnbServiceMode
import com.garnevel.core.model.MakingChargeMode
import com.garnevel.core.model.QueueTicket
import com.garnevel.core.model.QueueTicketStatus
import com.garnevel.core.model.Store
import com.garnevel.core.model.StoreBakerySettings
import com.garnevel.core.model.StorefrontConfig
import com.garnevel.core.model.TaxRegistration
import com.garnevel.core.model.UpsellEvaluationMode
import com.garnevel.core.model.UpsellSettings

import java.math.BigDecimal
import java.time.LocalTime

// This file holds part of the JsonCodec class: decoding of stores and queue tickets,
// the enum and settings helpers they use, and encoding of queue tickets and buffet records.
// Members used here and declared in other parts of the class:
//   private fun JsonNode.portionPresets(name: String): List<PortionPreset>
object JsonCodec {
    @JvmField
    val mapper: ObjectMapper = ObjectMapper()

    // ---- reads ----

    fun decodeStore(json: String): Store {
        // readTree throws on malformed JSON. Only missing or mistyped fields get defaults.
        val r = mapper.readTree(json)
        // Address and TaxRegistration are used only when they are JSON objects. Null, an array or
        // a string is treated like a missing key and gives an empty instance.
        val addr = field(r, "Address")?.takeIf { it.isObject }?.let { a ->
            Address(str(a, "Street"), str(a, "Street2"), str(a, "Line3"), str(a, "City"), str(a, "Postcode"), str(a, "State"), str(a, "Country"))
        } ?: Address()
        val tax = field(r, "TaxRegistration")?.takeIf { it.isObject }?.let { o ->
            TaxRegistration(
                str(o, "CompanyRegistrationName"), str(o, "ThaiVatRegistrationNo"), str(o, "ThaiVatBranchNo"),
                o.bool("IsThaiVatRegistered"), str(o, "Tin"), str(o, "SstRegistrationNo"),
                str(o, "RegistrationNo"), str(o, "RegistrationType"),
            )
        } ?: TaxRegistration()
        // StoreId is the only required field; if it is missing, error() throws
        // IllegalStateException. Everything else has a fallback. An unknown FnbMode becomes null
        // rather than failing. A BuffetLunchCutoffTime that LocalTime.parse rejects becomes 16:00,
        // the same as when it is absent. For example, "12:30" parses, but "noon" gives 16:00.
        return Store(
            storeId = uuid(r, "StoreId") ?: error("Store.StoreId missing"),
            name = str(r, "Name") ?: "",
            code = str(r, "Code") ?: "",
            telephone = str(r, "Telephone"),
            email = str(r, "Email"),
            businessRegistration = str(r, "BusinessRegistration"),
            timeZoneId = str(r, "TimeZoneId"),
            address = addr,
            taxRegistration = tax,
            myInvoisQrSecret = str(r, "MyInvoisQrSecret"),
            fnbMode = str(r, "FnbMode")?.let { m -> FnbServiceMode.entries.firstOrNull { it.name.equals(m, ignoreCase = true) } },
            bakery = field(r, "Bakery")?.takeIf { it.isObject }?.let { b ->
                val d = StoreBakerySettings()
                // Each bakery field falls back on its own to the default instance's value. A
                // partial object such as {"HoldHours": 2} keeps every other default.
                StoreBakerySettings(
                    dailyCapacityUnits = dec(b, "DailyCapacityUnits") ?: d.dailyCapacityUnits,
                    holdHours = intOrNull(b, "HoldHours") ?: d.holdHours,
                    minLeadDays = intOrNull(b, "MinLeadDays") ?: d.minLeadDays,
                    depositPercent = dec(b, "DepositPercent") ?: d.depositPercent,
                    defaultCapacityUnits = dec(b, "DefaultCapacityUnits") ?: d.defaultCapacityUnits,
                )
            } ?: StoreBakerySettings(),
            portionPresets = r.portionPresets("PortionPresets"),
            storefront = field(r, "Storefront")?.takeIf { it.isObject }?.let { s ->
                StorefrontConfig(
                    enabled = s.bool("Enabled"),
                    slug = str(s, "Slug"),
                    deliveryEnabled = s.bool("DeliveryEnabled"),
                    deliveryFlatFee = dec(s, "DeliveryFlatFee"),
                )
            } ?: StorefrontConfig(),
            tyreAgedStockThresholdMonths = intOrNull(r, "TyreAgedStockThresholdMonths") ?: 60,
            buffetLunchCutoffTime = str(r, "BuffetLunchCutoffTime")?.let { runCatching { LocalTime.parse(it) }.getOrNull() } ?: LocalTime.of(16, 0),
            buffetTimerWarningMinutes = intOrNull(r, "BuffetTimerWarningMinutes") ?: 10,
            buffetOvertimeAlertSound = boolOrNull(r, "BuffetOvertimeAlertSound") ?: true,
            skipSeatingForm = boolOrNull(r, "SkipSeatingForm") ?: false,
            takeawayEnabled = boolOrNull(r, "TakeawayEnabled") ?: true,
            upsellSettings = r.upsellSettings("UpsellSettings"),
            jewelleryDefaultMakingChargeMode = r.makingChargeMode("JewelleryDefaultMakingChargeMode"),
            jewelleryMinimumMakingCharge = dec(r, "JewelleryMinimumMakingCharge") ?: BigDecimal.ZERO,
            jewelleryRateStalenessHours = intOrNull(r, "JewelleryRateStalenessHours") ?: 24,
            jewelleryBuyBackDeductionPercent = dec(r, "JewelleryBuyBackDeductionPercent") ?: BigDecimal.ZERO,
            jewelleryBuyBackIdRequiredAbove = dec(r, "JewelleryBuyBackIdRequiredAbove") ?: BigDecimal.ZERO,
            // Optional and no fixed default: absent stays null.
            jewelleryMinimumMakingChargePerGram = dec(r, "JewelleryMinimumMakingChargePerGram"),
            // Absent/blank → Freeze.
            jewelleryQuotePolicy = str(r, "JewelleryQuotePolicy")?.trim()?.takeIf { it.isNotEmpty() } ?: "Freeze",
        )
    }

    /** Reads a [MakingChargeMode] from a numeric wire code or enum name; PerGram on absence/unknown. */
    private fun JsonNode.makingChargeMode(name: String): MakingChargeMode {
        // An absent field falls back to PerGram. A numeric value is matched against each entry's
        // cs, and any other value is matched against the entry name, ignoring case. A value that
        // matches nothing also falls back to PerGram, so a bad code never throws.
        val f = field(this, name) ?: return MakingChargeMode.PerGram
        if (f.isNumber) return MakingChargeMode.entries.firstOrNull { it.cs == f.asInt() } ?: MakingChargeMode.PerGram
        return MakingChargeMode.entries.firstOrNull { it.name.equals(f.asText(), ignoreCase = true) } ?: MakingChargeMode.PerGram
    }

    /** Reads the upsell settings object; defaults when absent or not an object. */
    private fun JsonNode.upsellSettings(name: String): UpsellSettings =
        field(this, name)?.takeIf { it.isObject }?.let { u ->
            UpsellSettings(
                enabled = u.bool("Enabled"),
                evaluationMode = enumOrFirst(str(u, "EvaluationMode"), UpsellEvaluationMode.entries, UpsellEvaluationMode.AutoDebounce),
                debounceMilliseconds = intOrNull(u, "DebounceMilliseconds") ?: 1000,
                toastDismissSeconds = intOrNull(u, "ToastDismissSeconds") ?: 5,
                maxSuggestionsPerTransaction = intOrNull(u, "MaxSuggestionsPerTransaction") ?: 5,
                proximityThresholdPercent = intOrNull(u, "ProximityThresholdPercent") ?: 20,
            )
        } ?: UpsellSettings()

    fun decodeQueueTicket(json: String): QueueTicket {
        // readTree throws on malformed JSON, so a broken payload never produces a default ticket.
        val r = mapper.readTree(json)
        // Only QueueTicketId is required; if it is missing, error() throws IllegalStateException.
        // Status goes through valueOf, which is case-sensitive, unlike the store's enum lookups. A
        // missing or unmatched Status becomes Waiting. StoreId, Date and IssuedAt fall back to
        // EMPTY_UUID and the epoch constants, so a decoded ticket never has nulls in those fields.
        return QueueTicket(
            queueTicketId = uuid(r, "QueueTicketId") ?: error("QueueTicket.QueueTicketId missing"),
            no = str(r, "No") ?: "",
            customerName = str(r, "CustomerName"),
            status = str(r, "Status")?.let { runCatching { QueueTicketStatus.valueOf(it) }.getOrNull() } ?: QueueTicketStatus.Waiting,
            ticketId = uuid(r, "TicketId"),
            storeId = uuid(r, "StoreId") ?: EMPTY_UUID,
            date = date(r, "Date") ?: JSON_EPOCH_DATE,
            issuedAt = odt(r, "IssuedAt") ?: JSON_EPOCH_TIME,
            calledAt = odt(r, "CalledAt"),
            servedAt = odt(r, "ServedAt"),
            counterNo = intOrNull(r, "CounterNo"),
            queuePrefix = str(r, "QueuePrefix"),
        )
    }

    // ---- writes ----

    fun encodeQueueTicket(q: QueueTicket): String {
        val o = mapper.createObjectNode()
        // The ID is non-null, so it is written with a plain put. The nullable IDs below go through
        // putGuid instead.
        o.put("QueueTicketId", q.queueTicketId.toString())
        o.put("No", q.no)
        o.putStr("CustomerName", q.customerName)
        o.put("Status", q.status.name)
        o.putGuid("TicketId", q.ticketId)
        o.putGuid("StoreId", q.storeId)
        // Date is written with toString(). decodeQueueTicket reads it back with date(), and falls
        // back to JSON_EPOCH_DATE if that returns null.
        o.put("Date", q.date.toString())
        o.putOdt("IssuedAt", q.issuedAt)
        o.putOdt("CalledAt", q.calledAt)
        o.putOdt("ServedAt", q.servedAt)
        // A null counter is written as an explicit JSON null, so the CounterNo key is always
        // present in the output.
        if (q.counterNo == null) o.putNull("CounterNo") else o.put("CounterNo", q.counterNo)
        o.putStr("QueuePrefix", q.queuePrefix)
        return mapper.writeValueAsString(o)
    }

    fun encodeBuffetPackage(p: BuffetPackage): String =
        mapper.writeValueAsString(
            mapper.createObjectNode().apply {
                put("BuffetPackageId", p.buffetPackageId.toString())
                put("Name", p.name)
                put("Code", p.code)
                put("Description", p.description)
                put("TimeLimitMinutes", p.timeLimitMinutes)
                put("OvertimeBlockMinutes", p.overtimeBlockMinutes)
                put("OvertimeChargeType", p.overtimeChargeType)
                put("FlatOvertimeRate", p.flatOvertimeRate)
                put("SortOrder", p.sortOrder)
                put("IsActive", p.isActive)
                put("PricingMode", p.pricingMode)
            },
        )

    fun encodeBuffetGuestCategory(c: BuffetGuestCategory): String =
        mapper.writeValueAsString(
            mapper.createObjectNode().apply {
                put("BuffetGuestCategoryId", c.buffetGuestCategoryId.toString())
                put("Name", c.name)
                put("Code", c.code)
                put("RuleDescription", c.ruleDescription)
                put("IsChargeable", c.isChargeable)
                put("SortOrder", c.sortOrder)
                put("IsActive", c.isActive)
            },
        )

    fun encodeBuffetPricingRule(r: BuffetPricingRule): String {
        val o = mapper.createObjectNode()
        o.put("BuffetPricingRuleId", r.buffetPricingRuleId.toString())
        o.putGuid("BuffetPackageId", r.buffetPackageId)
        o.putGuid("BuffetGuestCategoryId", r.buffetGuestCategoryId)
        o.put("DayType", r.dayType)
        o.put("TimeSlot", r.timeSlot)
        o.put("Price", r.price)
        o.put("OvertimeRate", r.overtimeRate)
        return mapper.writeValueAsString(o)
    }

    fun encodeBuffetHoliday(h: BuffetHoliday): String =
        mapper.writeValueAsString(
            mapper.createObjectNode().apply {
                put("BuffetHolidayId", h.buffetHolidayId.toString())
                putGuid("StoreId", h.storeId)
                put("Name", h.name)
                put("Date", h.date.toString())
            },
        )

}
