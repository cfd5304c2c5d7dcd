package com.garnevel.core.wire

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.garnevel.core.model.ClinicalAlert
import com.garnevel.core.model.ClinicalAlertType
import com.garnevel.core.model.CommissionRecord
import com.garnevel.core.model.CommissionRule
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.ServiceDefinition
import com.garnevel.core.model.ServiceInterval
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import com.garnevel.core.model.Vehicle
import com.garnevel.core.model.VehicleKind

import java.math.BigDecimal

/**
 * JSON encoding and decoding of the model entities. Nullable fields are written as
 * explicit nulls rather than omitted.
 */
object JsonCodec {
    @JvmField
    val mapper: ObjectMapper = ObjectMapper()

    fun encodeClinicalAlert(a: ClinicalAlert): String {
        // ObjectNode keeps insertion order, so keys appear in the JSON in the order of these put
        // calls.
        val n = mapper.createObjectNode()
        n.put("ClinicalAlertId", a.clinicalAlertId.toString())
        n.put("TicketId", a.ticketId.toString())
        n.put("CustomerId", a.customerId.toString())
        n.put("ProductId", a.productId.toString())
        putEnumName(n, "AlertType", a.alertType)
        n.put("Message", a.message)
        putStr(n, "Detail", a.detail)
        n.put("WasOverridden", a.wasOverridden)
        putGuid(n, "OverriddenByEmployeeId", a.overriddenByEmployeeId)
        putStr(n, "OverrideReason", a.overrideReason)
        putOdt(n, "AlertedAt", a.alertedAt)
        putOdt(n, "ResolvedAt", a.resolvedAt)
        // The four sync keys are always written, with DrainedTimestamp and LastSyncError as
        // explicit nulls when unset, so a decoder never sees the sync section partly missing.
        putSync(n, a.syncStatus, a.lastSyncDirection, a.drainedTimestamp, a.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    fun decodeClinicalAlert(json: String): ClinicalAlert {
        val n = mapper.readTree(json)
        // Only ClinicalAlertId is required, and checkNotNull throws IllegalStateException when it
        // is missing. The other ids fall back to EMPTY_UUID. An unknown AlertType name quietly
        // becomes Allergy, but an unknown SyncStatus or LastSyncDirection name makes valueOf throw
        // IllegalArgumentException. Only absent sync fields default to Synced and None.
        return ClinicalAlert(
            clinicalAlertId = checkNotNull(n.uuid("ClinicalAlertId")) { "ClinicalAlert.ClinicalAlertId missing" },
            ticketId = n.uuid("TicketId") ?: EMPTY_UUID,
            customerId = n.uuid("CustomerId") ?: EMPTY_UUID,
            productId = n.uuid("ProductId") ?: EMPTY_UUID,
            alertType = n.str("AlertType")?.let { runCatching { ClinicalAlertType.valueOf(it) }.getOrNull() }
                ?: ClinicalAlertType.Allergy,
            message = n.str("Message").orEmpty(),
            detail = n.str("Detail"),
            wasOverridden = n.bool("WasOverridden"),
            overriddenByEmployeeId = n.uuid("OverriddenByEmployeeId"),
            overrideReason = n.str("OverrideReason"),
            alertedAt = n.odt("AlertedAt"),
            resolvedAt = n.odt("ResolvedAt"),
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    /** Writes the enum's name, or an explicit null when there is none. */
    private fun putEnumName(n: ObjectNode, name: String, e: Enum<*>?) {
        val v = e ?: run {
            // The return inside run exits putEnumName itself, so a null enum writes only the
            // explicit null and never reaches the name write.
            n.putNull(name)
            return
        }
        n.put(name, v.name)
    }

    private fun putSync(
        n: ObjectNode,
        status: SyncStatus,
        direction: SyncDirection,
        drained: java.time.OffsetDateTime?,
        lastError: String?,
    ) {
        n.put("SyncStatus", status.name)
        n.put("LastSyncDirection", direction.name)
        putOdt(n, "DrainedTimestamp", drained)
        putStr(n, "LastSyncError", lastError)
    }

    fun encodeVehicle(v: Vehicle): String {
        val n = mapper.createObjectNode()
        n.put("VehicleId", v.vehicleId.toString())
        n.put("CustomerId", v.customerId.toString())
        n.put("PlateNo", v.plateNo)
        putStr(n, "Province", v.province)
        putEnumName(n, "Kind", v.kind)
        putStr(n, "Make", v.make)
        putStr(n, "Model", v.model)
        putInt(n, "Year", v.year)
        putStr(n, "Vin", v.vin)
        putStr(n, "Colour", v.colour)
        putStr(n, "TyreSizeFront", v.tyreSizeFront)
        putStr(n, "TyreSizeRear", v.tyreSizeRear)
        putInt(n, "CurrentOdometer", v.currentOdometer)
        putOdt(n, "OdometerAsOf", v.odometerAsOf)
        putStr(n, "Notes", v.notes)
        n.put("IsDiscontinued", v.isDiscontinued)
        putSync(n, v.syncStatus, v.lastSyncDirection, v.drainedTimestamp, v.lastSyncError)
        return mapper.writeValueAsString(n)
    }

    fun decodeVehicle(json: String): Vehicle {
        val n = mapper.readTree(json)
        // VehicleId is required and an unknown Kind becomes Car. The plate passes through
        // normalizePlate on decode only, so a decoded Vehicle can carry a different PlateNo than
        // the one that was encoded. Year and CurrentOdometer stay null when absent.
        return Vehicle(
            vehicleId = checkNotNull(n.uuid("VehicleId")) { "Vehicle.VehicleId missing" },
            customerId = n.uuid("CustomerId") ?: EMPTY_UUID,
            plateNo = Vehicle.normalizePlate(n.str("PlateNo")),
            province = n.str("Province"),
            kind = n.str("Kind")?.let { runCatching { VehicleKind.valueOf(it) }.getOrNull() } ?: VehicleKind.Car,
            make = n.str("Make"),
            model = n.str("Model"),
            year = n.intOrNull("Year"),
            vin = n.str("Vin"),
            colour = n.str("Colour"),
            tyreSizeFront = n.str("TyreSizeFront"),
            tyreSizeRear = n.str("TyreSizeRear"),
            currentOdometer = n.intOrNull("CurrentOdometer"),
            odometerAsOf = n.odt("OdometerAsOf"),
            notes = n.str("Notes"),
            isDiscontinued = n.bool("IsDiscontinued"),
            syncStatus = n.str("SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = n.str("LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = n.odt("DrainedTimestamp"),
            lastSyncError = n.str("LastSyncError"),
        )
    }

    fun encodeServiceDefinition(d: ServiceDefinition): String {
        val n = mapper.createObjectNode()
        n.put("ServiceDefinitionId", d.serviceDefinitionId.toString())
        n.put("ProductId", d.productId.toString())
        n.put("Duration", d.duration)
        n.put("BufferTime", d.bufferTime)
        putStr(n, "Color", d.color)
        // An empty skill list is written as an empty array, never as null.
        val skills = n.putArray("SkillTags")
        for (s in d.skillTags) skills.add(s)
        n.put("MaxConcurrent", d.maxConcurrent)
        n.put("IsOnlineBookable", d.isOnlineBookable)
        n.put("SortOrder", d.sortOrder)
        return mapper.writeValueAsString(n)
    }

    fun decodeServiceDefinition(json: String): ServiceDefinition {
        val n = mapper.readTree(json)
        // Absent numbers get defaults rather than failing. Duration, BufferTime and SortOrder
        // become 0, and MaxConcurrent becomes 1, so a definition without it still allows one
        // booking at a time.
        return ServiceDefinition(
            serviceDefinitionId = checkNotNull(n.uuid("ServiceDefinitionId")) {
                "ServiceDefinition.ServiceDefinitionId missing"
            },
            productId = n.uuid("ProductId") ?: EMPTY_UUID,
            duration = n.intOrNull("Duration") ?: 0,
            bufferTime = n.intOrNull("BufferTime") ?: 0,
            color = n.str("Color"),
            skillTags = n.strList("SkillTags"),
            maxConcurrent = n.intOrNull("MaxConcurrent") ?: 1,
            isOnlineBookable = n.bool("IsOnlineBookable"),
            sortOrder = n.intOrNull("SortOrder") ?: 0,
        )
    }

    fun encodeServiceInterval(i: ServiceInterval): String {
        val n = mapper.createObjectNode()
        n.put("ServiceIntervalId", i.serviceIntervalId.toString())
        n.put("ProductId", i.productId.toString())
        n.put("Name", i.name)
        // Nullable numbers are written as explicit nulls, not omitted.
        if (i.everyKm == null) n.putNull("EveryKm") else n.put("EveryKm", i.everyKm)
        if (i.everyMonths == null) n.putNull("EveryMonths") else n.put("EveryMonths", i.everyMonths)
        n.put("DueSoonKm", i.dueSoonKm)
        n.put("DueSoonDays", i.dueSoonDays)
        n.put("IsDiscontinued", i.isDiscontinued)
        return mapper.writeValueAsString(n)
    }

    fun decodeServiceInterval(json: String): ServiceInterval {
        val n = mapper.readTree(json)
        // EveryKm and EveryMonths stay null when absent rather than becoming zero. DueSoonKm and
        // DueSoonDays default to 500 and 14, so an interval with EveryKm 5000 counts as due soon
        // from 4500 km.
        return ServiceInterval(
            serviceIntervalId = checkNotNull(n.uuid("ServiceIntervalId")) {
                "ServiceInterval.ServiceIntervalId missing"
            },
            productId = n.uuid("ProductId") ?: EMPTY_UUID,
            name = n.str("Name").orEmpty(),
            everyKm = n.intOrNull("EveryKm"),
            everyMonths = n.intOrNull("EveryMonths"),
            dueSoonKm = n.intOrNull("DueSoonKm") ?: 500,
            dueSoonDays = n.intOrNull("DueSoonDays") ?: 14,
            isDiscontinued = n.bool("IsDiscontinued"),
        )
    }

    fun encodeCommissionRule(r: CommissionRule): String {
        val n = mapper.createObjectNode()
        n.put("CommissionRuleId", r.commissionRuleId.toString())
        n.put("ProductId", r.productId.toString())
        n.putDec("CommissionPercent", r.commissionPercent)
        n.putDec("AssistantPercent", r.assistantPercent)
        n.put("IsActive", r.isActive)
        return mapper.writeValueAsString(n)
    }

    fun decodeCommissionRule(json: String): CommissionRule {
        val n = mapper.readTree(json)
        // Both percentages default to BigDecimal.ZERO when absent, so a rule without them decodes
        // as paying nothing rather than failing.
        return CommissionRule(
            commissionRuleId = checkNotNull(n.uuid("CommissionRuleId")) {
                "CommissionRule.CommissionRuleId missing"
            },
            productId = n.uuid("ProductId") ?: EMPTY_UUID,
            commissionPercent = n.dec("CommissionPercent") ?: BigDecimal.ZERO,
            isActive = n.bool("IsActive"),
            assistantPercent = n.dec("AssistantPercent") ?: BigDecimal.ZERO,
        )
    }

    fun encodeCommissionRecord(c: CommissionRecord): String {
        val n = mapper.createObjectNode()
        n.put("CommissionRecordId", c.commissionRecordId.toString())
        n.put("EmployeeId", c.employeeId.toString())
        n.put("TicketId", c.ticketId.toString())
        putGuid(n, "ServiceAppointmentId", c.serviceAppointmentId)
        n.put("ProductId", c.productId.toString())
        n.putDec("ServiceAmount", c.serviceAmount)
        n.putDec("CommissionPercent", c.commissionPercent)
        n.putDec("CommissionAmount", c.commissionAmount)
        // The record date goes through putDate, a date-only form, unlike the timestamps the other
        // entities write with putOdt.
        putDate(n, "Date", c.date)
        putEnumName(n, "Status", c.status)
        putGuid(n, "LineItemId", c.lineItemId)
        putEnumName(n, "Kind", c.kind)
        putEnumName(n, "Role", c.role)
        putStr(n, "Description", c.description)
        putStr(n, "ReceiptNo", c.receiptNo)
        putStr(n, "Note", c.note)
        putGuid(n, "ReversesCommissionRecordId", c.reversesCommissionRecordId)
        putGuid(n, "ReturnedReceiptId", c.returnedReceiptId)
        putSync(n, c.syncStatus, c.lastSyncDirection, c.drainedTimestamp, c.lastSyncError)
        return mapper.writeValueAsString(n)
    }

}
