package com.garnevel.core.wire

import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.model.AppointmentDeposit
import com.garnevel.core.model.AppointmentDepositKind
import com.garnevel.core.model.CustomerPackageBalance
import com.garnevel.core.model.EMPTY_UUID
import com.garnevel.core.model.PackageConflictResolution
import com.garnevel.core.model.PackageStatus
import com.garnevel.core.model.PackageWalletEntry
import com.garnevel.core.model.PackageWalletEntryKind
import com.garnevel.core.model.StaffSchedule
import com.garnevel.core.model.SyncDirection
import com.garnevel.core.model.SyncStatus

import java.math.BigDecimal

// JSON encoding and decoding of customer package balances, package wallet entries,
// appointment deposits and staff schedules.
class JsonCodec {

    /**
     * Every encode and decode in this class uses this one instance, so any configuration applied
     * to it changes every blob.
     */
    companion object {
        /** The ObjectMapper shared by all entity blobs. */
        @JvmField
        val mapper: ObjectMapper = ObjectMapper()
    }

    // ── CustomerPackageBalance ──
    fun decodeCustomerPackageBalance(json: String): CustomerPackageBalance {
        // A null tree stops here with NullPointerException before any field is read.
        val o = mapper.readTree(json)!!
        // Only CustomerPackageBalanceId and PurchaseDate are required; if either is absent,
        // error() throws IllegalStateException. Other absent ids become EMPTY_UUID, counts 0 and
        // amounts BigDecimal.ZERO. Status goes straight to valueOf, so an unknown status string
        // throws IllegalArgumentException, while unknown sync values fall back to Synced and None.
        return CustomerPackageBalance(
            customerPackageBalanceId = o.uuid("CustomerPackageBalanceId") ?: error("CustomerPackageBalance.CustomerPackageBalanceId missing"),
            customerId = o.uuid("CustomerId") ?: EMPTY_UUID,
            servicePackageId = o.uuid("ServicePackageId") ?: EMPTY_UUID,
            ticketId = o.uuid("TicketId") ?: EMPTY_UUID,
            totalSessions = o.intOrNull("TotalSessions") ?: 0,
            usedSessions = o.intOrNull("UsedSessions") ?: 0,
            purchaseDate = o.odt("PurchaseDate") ?: error("CustomerPackageBalance.PurchaseDate missing"),
            expiryDate = o.odt("ExpiryDate"),
            status = o.str("Status")?.let { PackageStatus.valueOf(it) } ?: PackageStatus.Active,
            syncStatus = o.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = o.str("LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = o.odt("DrainedTimestamp"),
            lastSyncError = o.str("LastSyncError"),
            packageName = o.str("PackageName"),
            serviceProductId = o.uuid("ServiceProductId") ?: EMPTY_UUID,
            serviceName = o.str("ServiceName"),
            pricePaid = o.dec("PricePaid") ?: BigDecimal.ZERO,
            singlePrice = o.dec("SinglePrice") ?: BigDecimal.ZERO,
            receiptNo = o.str("ReceiptNo"),
            customerName = o.str("CustomerName"),
            customerPhone = o.str("CustomerPhone"),
            refundedAmount = o.dec("RefundedAmount") ?: BigDecimal.ZERO,
            ledgerTracked = o.bool("LedgerTracked"),
        )
    }

    // ── PackageWalletEntry ──
    fun encodePackageWalletEntry(e: PackageWalletEntry): String = with(mapper) {
        // Key names here must match the ones decodePackageWalletEntry reads, or a round trip drops
        // the value and the decoder substitutes its default.
        createObjectNode().apply {
            // These three ids are written unconditionally with toString. The nullable ids below go
            // through putGuid.
            put("PackageWalletEntryId", e.packageWalletEntryId.toString())
            put("CustomerPackageBalanceId", e.customerPackageBalanceId.toString())
            put("CustomerId", e.customerId.toString())
            putEnumName("Kind", e.kind)
            put("Sessions", e.sessions)
            put("RemainingAfter", e.remainingAfter)
            putGuid("TicketId", e.ticketId)
            putGuid("LineItemId", e.lineItemId)
            putStr("ReceiptNo", e.receiptNo)
            putGuid("ReturnedReceiptId", e.returnedReceiptId)
            putGuid("EmployeeId", e.employeeId)
            putStr("EmployeeName", e.employeeName)
            putStr("DeviceCode", e.deviceCode)
            putStr("By", e.by)
            putStr("Reason", e.reason)
            putDec("Amount", e.amount)
            putOdt("OccurredAt", e.occurredAt)
            putOdt("AppliedAt", e.appliedAt)
            put("IsUnbacked", e.isUnbacked)
            putEnumName("Resolution", e.resolution)
            putStr("ResolvedBy", e.resolvedBy)
            putOdt("ResolvedAt", e.resolvedAt)
            putGuid("ResolutionTicketId", e.resolutionTicketId)
            // The decoder reads SyncStatus, LastSyncDirection, DrainedTimestamp and LastSyncError
            // back, so the keys written here must keep those names.
            putSync(this, e.syncStatus, e.lastSyncDirection, e.drainedTimestamp, e.lastSyncError)
        }.let { writeValueAsString(it) }
    }

    fun decodePackageWalletEntry(json: String): PackageWalletEntry {
        val o = mapper.readTree(json)!!
        // An unknown or absent Kind decodes as Adjusted and an unknown Resolution as None, so
        // entries with newer enum names still load. An absent OccurredAt becomes JSON_EPOCH_TIME.
        // Linked ids such as TicketId stay null, unlike the balance and customer ids, which become
        // EMPTY_UUID.
        return PackageWalletEntry(
            packageWalletEntryId = o.uuid("PackageWalletEntryId") ?: error("PackageWalletEntry.PackageWalletEntryId missing"),
            customerPackageBalanceId = o.uuid("CustomerPackageBalanceId") ?: EMPTY_UUID,
            customerId = o.uuid("CustomerId") ?: EMPTY_UUID,
            kind = o.str("Kind")?.let { runCatching { PackageWalletEntryKind.valueOf(it) }.getOrNull() } ?: PackageWalletEntryKind.Adjusted,
            sessions = o.intOrNull("Sessions") ?: 0,
            remainingAfter = o.intOrNull("RemainingAfter") ?: 0,
            ticketId = o.uuid("TicketId"),
            lineItemId = o.uuid("LineItemId"),
            receiptNo = o.str("ReceiptNo"),
            returnedReceiptId = o.uuid("ReturnedReceiptId"),
            employeeId = o.uuid("EmployeeId"),
            employeeName = o.str("EmployeeName"),
            deviceCode = o.str("DeviceCode"),
            by = o.str("By"),
            reason = o.str("Reason"),
            amount = o.dec("Amount") ?: BigDecimal.ZERO,
            occurredAt = o.odt("OccurredAt") ?: JSON_EPOCH_TIME,
            appliedAt = o.odt("AppliedAt"),
            isUnbacked = o.bool("IsUnbacked"),
            resolution = o.str("Resolution")?.let { runCatching { PackageConflictResolution.valueOf(it) }.getOrNull() } ?: PackageConflictResolution.None,
            resolvedBy = o.str("ResolvedBy"),
            resolvedAt = o.odt("ResolvedAt"),
            resolutionTicketId = o.uuid("ResolutionTicketId"),
            syncStatus = o.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = o.str("LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = o.odt("DrainedTimestamp"),
            lastSyncError = o.str("LastSyncError"),
        )
    }

    // ── AppointmentDeposit ──
    fun encodeAppointmentDeposit(d: AppointmentDeposit): String = with(mapper) {
        createObjectNode().apply {
            put("AppointmentDepositId", d.appointmentDepositId.toString())
            put("ServiceAppointmentId", d.serviceAppointmentId.toString())
            put("CustomerId", d.customerId.toString())
            putStr("CustomerName", d.customerName)
            putEnumName("Kind", d.kind)
            putDec("Amount", d.amount)
            putStr("Method", d.method)
            putStr("Reference", d.reference)
            putGuid("PaymentId", d.paymentId)
            putGuid("TicketId", d.ticketId)
            putStr("ReceiptNo", d.receiptNo)
            putGuid("SalesTillId", d.salesTillId)
            putStr("DeviceCode", d.deviceCode)
            putStr("By", d.by)
            putStr("Note", d.note)
            putOdt("OccurredAt", d.occurredAt)
            // The sync fields round-trip under the same keys that decodeAppointmentDeposit reads.
            putSync(this, d.syncStatus, d.lastSyncDirection, d.drainedTimestamp, d.lastSyncError)
        }.let { writeValueAsString(it) }
    }

    /**
     * An absent Kind throws IllegalStateException and an unknown one throws
     * IllegalArgumentException from valueOf. The wallet-entry decoder instead falls back for an
     * unknown kind.
     */
    @Throws(JsonMappingException::class)
    fun decodeAppointmentDeposit(json: String): AppointmentDeposit {
        val o = mapper.readTree(json)!!
        // Absent reference ids become EMPTY_UUID, but PaymentId, TicketId and SalesTillId stay
        // null. An absent OccurredAt becomes JSON_EPOCH_TIME rather than failing.
        return AppointmentDeposit(
            appointmentDepositId = o.uuid("AppointmentDepositId") ?: error("AppointmentDeposit.AppointmentDepositId missing"),
            serviceAppointmentId = o.uuid("ServiceAppointmentId") ?: EMPTY_UUID,
            customerId = o.uuid("CustomerId") ?: EMPTY_UUID,
            customerName = o.str("CustomerName"),
            kind = o.str("Kind")?.let { AppointmentDepositKind.valueOf(it) } ?: error("AppointmentDeposit.Kind missing"),
            amount = o.dec("Amount") ?: BigDecimal.ZERO,
            method = o.str("Method"),
            reference = o.str("Reference"),
            paymentId = o.uuid("PaymentId"),
            ticketId = o.uuid("TicketId"),
            receiptNo = o.str("ReceiptNo"),
            salesTillId = o.uuid("SalesTillId"),
            deviceCode = o.str("DeviceCode"),
            by = o.str("By"),
            note = o.str("Note"),
            occurredAt = o.odt("OccurredAt") ?: JSON_EPOCH_TIME,
            syncStatus = o.str("SyncStatus")?.let { runCatching { SyncStatus.valueOf(it) }.getOrNull() } ?: SyncStatus.Synced,
            lastSyncDirection = o.str("LastSyncDirection")?.let { runCatching { SyncDirection.valueOf(it) }.getOrNull() } ?: SyncDirection.None,
            drainedTimestamp = o.odt("DrainedTimestamp"),
            lastSyncError = o.str("LastSyncError"),
        )
    }

    // ── StaffSchedule — breaks nest in the JSON ──
    fun encodeStaffSchedule(v: StaffSchedule): String = with(mapper) {
        createObjectNode().apply {
            put("StaffScheduleId", v.staffScheduleId.toString())
            put("EmployeeId", v.employeeId.toString())
            putInt("DayOfWeek", v.dayOfWeek)
            putDate("SpecificDate", v.specificDate)
            // Start and end times use the same TIME_ONLY pattern as the break times, so every time
            // in the blob shares one format.
            put("StartTime", v.startTime.format(TIME_ONLY))
            put("EndTime", v.endTime.format(TIME_ONLY))
            put("IsAvailable", v.isAvailable)
            putEnumName("ScheduleType", v.scheduleType)
            putStr("Note", v.note)
            // The Breaks array is always written; a schedule with no breaks encodes as an empty
            // array, not a missing key.
            val breaks = putArray("Breaks")
            for (sb in v.breaks) {
                breaks.addObject().apply {
                    put("Start", sb.start.format(TIME_ONLY))
                    put("End", sb.end.format(TIME_ONLY))
                    putStr("Note", sb.note)
                }
            }
        }.let { writeValueAsString(it) }
    }

}
