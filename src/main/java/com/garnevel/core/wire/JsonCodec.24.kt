package com.garnevel.core.wire

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.garnevel.core.model.AppointmentPolicy
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.ScheduleBreak
import com.garnevel.core.model.ScheduleType
import com.garnevel.core.model.StaffSchedule
import com.garnevel.core.model.Store
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import java.time.LocalTime

/** Converts persisted entities to and from JSON, keyed by PascalCase property names. */
object JsonCodec {

    /**
     * Exposed as a static field for Java callers. Timestamps go through JavaTimeModule, and bound
     * properties are named in PascalCase to match the literal keys used below.
     */
    @JvmField
    val mapper: ObjectMapper = JsonMapper.builder()
        .addModule(JavaTimeModule())
        .propertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE)
        .build()

    /**
     * StaffScheduleId, StartTime and EndTime are required: a missing one throws
     * IllegalStateException, and a badly formatted time throws from LocalTime.parse.
     */
    fun decodeStaffSchedule(json: String): StaffSchedule {
        val n = mapper.readTree(json)
        return StaffSchedule(
            staffScheduleId = n.uuid("StaffScheduleId") ?: error("StaffSchedule.StaffScheduleId missing"),
            employeeId = n.uuid("EmployeeId") ?: EMPTY_UUID,
            dayOfWeek = n.intOrNull("DayOfWeek"),
            specificDate = n.date("SpecificDate"),
            startTime = LocalTime.parse(n.str("StartTime") ?: error("StaffSchedule.StartTime missing")),
            endTime = LocalTime.parse(n.str("EndTime") ?: error("StaffSchedule.EndTime missing")),
            isAvailable = n.bool("IsAvailable", true),
            type = n.str("ScheduleType")?.let { ScheduleType.valueOf(it) } ?: ScheduleType.Recurring,
            note = n.str("Note"),
            breaks = n.get("Breaks")?.takeIf { it.isArray }?.mapNotNull { b ->
                val s = b.str("Start")?.let { LocalTime.parse(it) }
                // End is only read once a start time is present
                val e = s?.let { b.str("End")?.let { LocalTime.parse(it) } }
                // A break without both Start and End is dropped. A Breaks value that is not an
                // array gives an empty list.
                if (s != null && e != null) ScheduleBreak(s, e, b.str("Note")) else null
            } ?: emptyList(),
        )
    }

    fun encodeAppointmentPolicy(p: AppointmentPolicy): String {
        val n = mapper.createObjectNode()
        n.put("AppointmentPolicyId", p.appointmentPolicyId.toString())
        n.put("Name", p.name)
        // Lists are written as JSON arrays in their own order, and decoding reads them back as
        // lists.
        n.putArray("ReminderLeadHours").also { a -> p.reminderLeadHours.forEach { a.add(it) } }
        n.putArray("ReminderChannels").also { a -> p.reminderChannels.forEach { a.add(it) } }
        n.put("RequireDeposit", p.requireDeposit)
        n.putDec("DepositAmount", p.depositAmount)
        n.putDec("DepositPercent", p.depositPercent)
        n.putInt("CancellationDeadlineHours", p.cancellationDeadlineHours)
        n.putDec("NoShowFee", p.noShowFee)
        n.put("IsDefault", p.isDefault)
        // Sync bookkeeping shares one writer so every entity stores these fields under the same
        // keys.
        putSync(n, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    @Throws(JsonProcessingException::class)
    fun decodeAppointmentPolicy(json: String): AppointmentPolicy {
        // Malformed JSON surfaces as the declared JsonProcessingException. A missing
        // AppointmentPolicyId throws IllegalStateException, and a missing Name decodes as an empty
        // string.
        val n = mapper.readTree(json)
        return AppointmentPolicy(
            appointmentPolicyId = n.uuid("AppointmentPolicyId") ?: error("AppointmentPolicy.AppointmentPolicyId missing"),
            name = n.str("Name").orEmpty(),
            reminderLeadHours = n.intList("ReminderLeadHours"),
            reminderChannels = n.strList("ReminderChannels"),
            requireDeposit = n.bool("RequireDeposit"),
            depositAmount = n.dec("DepositAmount"),
            depositPercent = n.dec("DepositPercent"),
            cancellationDeadlineHours = n.intOrNull("CancellationDeadlineHours"),
            noShowFee = n.dec("NoShowFee"),
            isDefault = n.bool("IsDefault"),
            syncStatus = n.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    @Throws(JsonProcessingException::class)
    fun encodeStore(s: Store): String {
        val n = mapper.createObjectNode()
        n.put("StoreId", s.storeId.toString()); n.put("Name", s.name); n.put("Code", s.code)
        n.putStr("Telephone", s.telephone); n.putStr("Email", s.email)
        n.putStr("BusinessRegistration", s.businessRegistration); n.putStr("TimeZoneId", s.timeZoneId)
        n.putObject("Address").also { a ->
            a.putStr("Street", s.address.street); a.putStr("Street2", s.address.street2)
            a.putStr("Line3", s.address.line3); a.putStr("City", s.address.city)
            a.putStr("Postcode", s.address.postcode); a.putStr("State", s.address.state)
            a.putStr("Country", s.address.country)
        }
        n.putObject("TaxRegistration").also { t ->
            t.putStr("CompanyRegistrationName", s.taxRegistration.companyRegistrationName)
            t.putStr("ThaiVatRegistrationNo", s.taxRegistration.thaiVatRegistrationNo)
            t.putStr("ThaiVatBranchNo", s.taxRegistration.thaiVatBranchNo)
            t.put("IsThaiVatRegistered", s.taxRegistration.isThaiVatRegistered)
            t.putStr("Tin", s.taxRegistration.tin)
            t.putStr("SstRegistrationNo", s.taxRegistration.sstRegistrationNo)
            t.putStr("RegistrationNo", s.taxRegistration.registrationNo)
            t.putStr("RegistrationType", s.taxRegistration.registrationType)
        }
        n.putStr("MyInvoisQrSecret", s.myInvoisQrSecret)
        // Enum values are stored by constant name, so renaming a constant changes what is written
        // and what older JSON decodes to.
        n.putStr("FnbMode", s.fnbMode?.name)   // nullable
        n.putObject("Bakery").also { b ->
            b.putDec("DailyCapacityUnits", s.bakery.dailyCapacityUnits)
            b.put("HoldHours", s.bakery.holdHours); b.put("MinLeadDays", s.bakery.minLeadDays)
            b.putDec("DepositPercent", s.bakery.depositPercent)
            b.putDec("DefaultCapacityUnits", s.bakery.defaultCapacityUnits)
        }
        n.putPortionPresets("PortionPresets", s.portionPresets)
        n.putObject("Storefront").also { w ->
            w.put("Enabled", s.storefront.enabled); w.putStr("Slug", s.storefront.slug)
            w.put("DeliveryEnabled", s.storefront.deliveryEnabled)
            w.putDec("DeliveryFlatFee", s.storefront.deliveryFlatFee)
        }
        n.put("TyreAgedStockThresholdMonths", s.tyreAgedStockThresholdMonths)
        // Written in LocalTime's ISO form, which omits zero seconds, so 11:00 is stored as "11:00"
        // and 11:00:30 as "11:00:30".
        n.put("BuffetLunchCutoffTime", s.buffetLunchCutoffTime.toString())
        n.put("BuffetTimerWarningMinutes", s.buffetTimerWarningMinutes)
        n.put("BuffetOvertimeAlertSound", s.buffetOvertimeAlertSound)
        n.put("SkipSeatingForm", s.skipSeatingForm)
        n.put("TakeawayEnabled", s.takeawayEnabled)
        n.putObject("UpsellSettings").also { u ->
            u.put("Enabled", s.upsellSettings.enabled)
            // Stored by constant name, so renaming the constant changes the persisted value.
            u.put("EvaluationMode", s.upsellSettings.evaluationMode.name)
            u.put("DebounceMilliseconds", s.upsellSettings.debounceMilliseconds)
            u.put("ToastDismissSeconds", s.upsellSettings.toastDismissSeconds)
            u.put("MaxSuggestionsPerTransaction", s.upsellSettings.maxSuggestionsPerTransaction)
            u.put("ProximityThresholdPercent", s.upsellSettings.proximityThresholdPercent)
        }
        n.put("JewelleryDefaultMakingChargeMode", s.jewelleryDefaultMakingChargeMode.name)
        n.putDec("JewelleryMinimumMakingCharge", s.jewelleryMinimumMakingCharge)
        n.put("JewelleryRateStalenessHours", s.jewelleryRateStalenessHours)
        n.putDec("JewelleryBuyBackDeductionPercent", s.jewelleryBuyBackDeductionPercent)
        n.putDec("JewelleryBuyBackIdRequiredAbove", s.jewelleryBuyBackIdRequiredAbove)
        n.putDec("JewelleryMinimumMakingChargePerGram", s.jewelleryMinimumMakingChargePerGram)
        n.put("JewelleryQuotePolicy", s.jewelleryQuotePolicy)
        return mapper.writeValueAsString(n)
    }

}
