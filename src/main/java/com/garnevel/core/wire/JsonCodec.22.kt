package com.garnevel.core.wire

import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.AppointmentSource
import com.garnevel.core.model.AppointmentStatus
import com.garnevel.core.model.CommissionKind
import com.garnevel.core.model.CommissionRecord
import com.garnevel.core.model.CommissionRole
import com.garnevel.core.model.CommissionStatus
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.ServiceAppointment
import com.garnevel.core.model.ServicePackage
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus
import java.math.BigDecimal

object JsonCodec {

    @JvmField
    val mapper: ObjectMapper = ObjectMappers.json

    // CommissionRecord: unknown Status / Kind / Role names fall back to Pending / Earning / Provider.
    // Optionals that are absent on the wire are null; absent non-null ids use EMPTY_UUID.
    fun decodeCommissionRecord(json: String): CommissionRecord {
        // readTree throws a Jackson JsonProcessingException on malformed JSON before any field is
        // read.
        val t = mapper.readTree(json)
        // A missing CommissionRecordId is the only absence that aborts this decode, with
        // IllegalStateException. Every other id defaults or stays null.
        val id = checkNotNull(uuid(t, "CommissionRecordId")) { "CommissionRecord.CommissionRecordId missing" }
        // SyncStatus and LastSyncDirection call valueOf without runCatching here, so an
        // unrecognized name throws IllegalArgumentException instead of falling back. Only an
        // absent key yields Synced or None.
        return CommissionRecord(
            commissionRecordId = id,
            employeeId = uuid(t, "EmployeeId") ?: EMPTY_UUID,
            ticketId = uuid(t, "TicketId") ?: EMPTY_UUID,
            serviceAppointmentId = uuid(t, "ServiceAppointmentId"),
            productId = uuid(t, "ProductId") ?: EMPTY_UUID,
            serviceAmount = dec(t, "ServiceAmount") ?: BigDecimal.ZERO,
            commissionPercent = dec(t, "CommissionPercent") ?: BigDecimal.ZERO,
            commissionAmount = dec(t, "CommissionAmount") ?: BigDecimal.ZERO,
            date = date(t, "Date") ?: JSON_EPOCH_DATE,
            status = str(t, "Status")?.let { runCatching { CommissionStatus.valueOf(it) }.getOrNull() } ?: CommissionStatus.Pending,
            syncStatus = str(t, "SyncStatus")?.let { SyncStatus.valueOf(it) } ?: SyncStatus.Synced,
            lastSyncDirection = str(t, "LastSyncDirection")?.let { SyncDirection.valueOf(it) } ?: SyncDirection.None,
            drainedTimestamp = odt(t, "DrainedTimestamp"),
            lastSyncError = str(t, "LastSyncError"),
            lineItemId = uuid(t, "LineItemId"),
            kind = str(t, "Kind")?.let { runCatching { CommissionKind.valueOf(it) }.getOrNull() } ?: CommissionKind.Earning,
            role = str(t, "Role")?.let { runCatching { CommissionRole.valueOf(it) }.getOrNull() } ?: CommissionRole.Provider,
            description = str(t, "Description"),
            receiptNo = str(t, "ReceiptNo"),
            note = str(t, "Note"),
            reversesCommissionRecordId = uuid(t, "ReversesCommissionRecordId"),
            returnedReceiptId = uuid(t, "ReturnedReceiptId"))
    }

    // ServiceAppointment: TicketId is optional on the wire; StartTime and EndTime are required.

    fun encodeServiceAppointment(a: ServiceAppointment): String = mapper.createObjectNode().run {
        // Ids are written with UUID.toString(). An EMPTY_UUID default from decoding is written the
        // same way, so it survives a round trip.
        put("ServiceAppointmentId", a.serviceAppointmentId.toString())
        put("CustomerId", a.customerId.toString())
        put("EmployeeId", a.employeeId.toString())
        put("ProductId", a.productId.toString())
        put("ServiceDefinitionId", a.serviceDefinitionId.toString())
        putGuid("TicketId", a.ticketId)
        putOdt("StartTime", a.startTime)
        putOdt("EndTime", a.endTime)
        // Duration is written as stored, not computed from StartTime and EndTime. An absent value
        // decodes as 0.
        put("Duration", a.duration)
        putEnumName("Status", a.status)
        putStr("CustomerName", a.customerName)
        putStr("CustomerPhone", a.customerPhone)
        putStr("Notes", a.notes)
        putStr("CancellationReason", a.cancellationReason)
        putEnumName("Source", a.source)
        putDec("DepositAmount", a.depositAmount)
        put("DepositPaid", a.depositPaid)
        putGuid("RebookedFromAppointmentId", a.rebookedFromAppointmentId)
        putOdt("MovedFromStartTime", a.movedFromStartTime)
        // ChangedAt is sent as a plain string and is never parsed in this codec.
        putStr("ChangedAt", a.changedAt)
        // The decoders read these fields back from the keys SyncStatus, LastSyncDirection,
        // DrainedTimestamp and LastSyncError, so the key names must stay aligned.
        putSync(this, a.syncStatus, a.lastSyncDirection, a.drainedTimestamp, a.lastSyncError)
        // Inside run, this is the ObjectNode just built, so the block returns its JSON text.
        mapper.writeValueAsString(this)
    }

    fun decodeServiceAppointment(json: String): ServiceAppointment {
        val t = mapper.readTree(json)
        // Along with this id, a missing StartTime or EndTime also throws IllegalStateException.
        val id = checkNotNull(uuid(t, "ServiceAppointmentId")) { "ServiceAppointment.ServiceAppointmentId missing" }
        // Status and Source also call valueOf directly. An absent key gives Booked or WalkIn, but
        // an unknown name throws. The sync fields here fall back instead.
        return ServiceAppointment(
            serviceAppointmentId = id,
            customerId = uuid(t, "CustomerId") ?: EMPTY_UUID,
            employeeId = uuid(t, "EmployeeId") ?: EMPTY_UUID,
            productId = uuid(t, "ProductId") ?: EMPTY_UUID,
            serviceDefinitionId = uuid(t, "ServiceDefinitionId") ?: EMPTY_UUID,
            ticketId = uuid(t, "TicketId"),
            startTime = checkNotNull(odt(t, "StartTime")) { "ServiceAppointment.StartTime missing" },
            endTime = checkNotNull(odt(t, "EndTime")) { "ServiceAppointment.EndTime missing" },
            duration = intOrNull(t, "Duration") ?: 0,
            status = str(t, "Status")?.let { AppointmentStatus.valueOf(it) } ?: AppointmentStatus.Booked,
            customerName = str(t, "CustomerName"),
            customerPhone = str(t, "CustomerPhone"),
            notes = str(t, "Notes"),
            cancellationReason = str(t, "CancellationReason"),
            source = str(t, "Source")?.let { AppointmentSource.valueOf(it) } ?: AppointmentSource.WalkIn,
            depositAmount = dec(t, "DepositAmount"),
            depositPaid = bool(t, "DepositPaid"),
            syncStatus = str(t, "SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = str(t, "LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = odt(t, "DrainedTimestamp"),
            lastSyncError = str(t, "LastSyncError"),
            rebookedFromAppointmentId = uuid(t, "RebookedFromAppointmentId"),
            movedFromStartTime = odt(t, "MovedFromStartTime"),
            changedAt = str(t, "ChangedAt"))
    }

    // ServicePackage — flat scalars; Price decodes to 0 when absent.

    fun encodeServicePackage(p: ServicePackage): String = mapper.createObjectNode().run {
        put("ServicePackageId", p.servicePackageId.toString())
        put("Name", p.name)
        put("ProductId", p.productId.toString())
        put("ServiceProductId", p.serviceProductId.toString())
        put("TotalSessions", p.totalSessions)
        putDec("Price", p.price)
        putInt("ValidityDays", p.validityDays)
        // An absent IsActive decodes as true, so a payload without it yields an active package.
        put("IsActive", p.isActive)
        putSync(this, p.syncStatus, p.lastSyncDirection, p.drainedTimestamp, p.lastSyncError)
        mapper.writeValueAsString(this)
    }

    fun decodeServicePackage(json: String): ServicePackage {
        val t = mapper.readTree(json)
        val id = checkNotNull(uuid(t, "ServicePackageId")) { "ServicePackage.ServicePackageId missing" }
        return ServicePackage(
            servicePackageId = id,
            name = str(t, "Name") ?: "",
            productId = uuid(t, "ProductId") ?: EMPTY_UUID,
            serviceProductId = uuid(t, "ServiceProductId") ?: EMPTY_UUID,
            totalSessions = intOrNull(t, "TotalSessions") ?: 0,
            price = dec(t, "Price") ?: BigDecimal.ZERO,
            validityDays = intOrNull(t, "ValidityDays"),
            isActive = bool(t, "IsActive", true),
            syncStatus = str(t, "SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = str(t, "LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = odt(t, "DrainedTimestamp"),
            lastSyncError = str(t, "LastSyncError"))
    }

    // CustomerPackageBalance — flat scalars.

    fun encodeCustomerPackageBalance(b: CustomerPackageBalance): String = mapper.createObjectNode().run {
        put("CustomerPackageBalanceId", b.customerPackageBalanceId.toString())
        put("CustomerId", b.customerId.toString())
        put("ServicePackageId", b.servicePackageId.toString())
        // Unlike ServiceAppointment, TicketId is written unconditionally here, so every encoded
        // balance carries one.
        put("TicketId", b.ticketId.toString())
        put("TotalSessions", b.totalSessions)
        put("UsedSessions", b.usedSessions)
        putOdt("PurchaseDate", b.purchaseDate)
        putOdt("ExpiryDate", b.expiryDate)
        putEnumName("Status", b.status)
        putStr("PackageName", b.packageName)
        put("ServiceProductId", b.serviceProductId.toString())
        putStr("ServiceName", b.serviceName)
        putDec("PricePaid", b.pricePaid)
        putDec("SinglePrice", b.singlePrice)
        putStr("ReceiptNo", b.receiptNo)
        putStr("CustomerName", b.customerName)
        putStr("CustomerPhone", b.customerPhone)
        putDec("RefundedAmount", b.refundedAmount)
        put("LedgerTracked", b.ledgerTracked)
        putSync(this, b.syncStatus, b.lastSyncDirection, b.drainedTimestamp, b.lastSyncError)
        mapper.writeValueAsString(this)
    }

}
